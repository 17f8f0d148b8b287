/*
 * Drives the running service end to end. Each test adds groups to battery_params, scripts each
 * group's interface reply in replies, and starts polling either through the REST commands or
 * through BatteryListener directly. It then checks the monthly table, the cache:realtimeData keys
 * and the dc_online_alarm_push channel. The embedded HTTP server is created once, while properties
 * are resolved, and its port becomes api.url. The state shared across tests is the static replies
 * and hits maps, which clean() empties along with the tables and keys. Waits go through Awaitility
 * or a blocking queue because polling runs on the service's own threads.
 */
package com.brademex.dc.fetch;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alibaba.fastjson.JSONObject;
import com.brademex.dc.fetch.listener.BatteryListener;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the service against the MariaDB database dc_test and the Redis that .ci/run starts, with
 * the battery data interface served from inside the test. Every group's cmIp starts with "test-".
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/dc_test")
class BatteryFetchTest {

    /**
     * Fixed when the class loads, from the current month, so it names the same monthly table the
     * service writes to during the run.
     */
    private static final String TABLE = "nx_data_dc_" + DateTimeFormatter.ofPattern("yyyy_MM").format(LocalDateTime.now());

    /** The interface's answer for "<cmIp>-<btgId>", given how often that group was asked. */
    private static final Map<String, IntFunction<Reply>> replies = new ConcurrentHashMap<>();
    /**
     * Counts requests per "<cmIp>-<btgId>"; the handler increments the count before choosing a
     * reply, so the first request sees 1.
     */
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /**
     * An HTTP status plus a response body; an empty body is sent with no content at all.
     */
    private record Reply(int status, String body) {
    }

    @DynamicPropertySource
    static void batteryDataInterface(DynamicPropertyRegistry registry) throws IOException {
        // Binds to loopback on port 0 so the system picks a free port; the port is read back when
        // api.url is registered.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles every path, including /btg, by decoding the form body that the service posts.
        api.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String group = form.get("cmIp") + "-" + form.get("btgId");
            int hit = hits.computeIfAbsent(group, g -> new AtomicInteger()).incrementAndGet();
            // A group with no scripted reply gets 404 with an empty body, so unconfigured groups
            // yield no data.
            Reply reply = replies.getOrDefault(group, n -> new Reply(404, "")).apply(hit);
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no response body follows, which is required
            // when the body is empty.
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        api.start();
        // Because this runs before the application context is built, the service starts with its
        // api.url already pointing at this server.
        registry.add("api.url", () -> "http://127.0.0.1:" + api.getAddress().getPort() + "/btg");
    }

    private static Reply ok(String btgInfo) {
        // A successful reply has code 1 and success true; failedRepliesStoreAndPublishNothing
        // rewrites code to 0 to get a failed reply that still has HTTP 200.
        return new Reply(200, "{\"code\":1,\"data\":{\"reportTime\":" + System.currentTimeMillis()
                + ",\"jsonObjectDataMap\":{\"Data\":{\"BTGInfo\":" + btgInfo + "}}},\"success\":true}");
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private BatteryListener batteryListener;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    /**
     * Runs both before and after each test, so data left over from an earlier test cannot affect a
     * later one.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        // Stops polling first, so no pass still in flight writes rows or keys after the deletes
        // below.
        batteryListener.stopThread();
        jdbc.update("delete from battery_params");
        // The monthly table is shared, so only rows of test- groups are removed.
        jdbc.update("delete from " + TABLE + " where point_guid like 'test-%'");
        redis.delete(redis.keys("cache:realtimeData:test-*"));
        replies.clear();
        hits.clear();
    }

    /**
     * delay and saveInterval may be null, which groupWithoutDelayOrSaveIntervalIsPolled relies on.
     */
    private void addGroup(String cmIp, int btgId, Integer delay, Integer saveInterval) {
        jdbc.update("insert into battery_params (cm_ip, btg_id, delay, save_interval) values (?,?,?,?)",
                cmIp, btgId, delay, saveInterval);
    }

    /** Stored values of the group's points by point guid. */
    private Map<String, String> rows(String guidPrefix) {
        // The prefix plus "-%" keeps "test-e" from matching groups such as "test-ex".
        // Collectors.toMap throws on a duplicate guid, so a point stored twice fails the test.
        return jdbc.queryForList("select point_guid, value from " + TABLE + " where point_guid like ?", guidPrefix + "-%")
                .stream().collect(Collectors.toMap(r -> (String) r.get("point_guid"), r -> (String) r.get("value")));
    }

    /** How often the interface was asked for "<cmIp>-<btgId>". */
    private int hits(String group) {
        // Returns 0 for a group that was never asked, without adding it to the map.
        return hits.getOrDefault(group, new AtomicInteger()).get();
    }

    private JSONObject cached(String pointGuid) {
        return JSONObject.parseObject(redis.opsForValue().get("cache:realtimeData:" + pointGuid));
    }

    /**
     * The container is built outside Spring, so afterPropertiesSet and start must be called here,
     * and the caller must stop it.
     */
    private RedisMessageListenerContainer subscribe(BlockingQueue<JSONObject> alarms) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        // Each message body is parsed as JSON and queued, so a test can block on the queue until
        // an alarm arrives.
        container.addMessageListener((message, pattern) -> alarms.add(JSONObject.parseObject(
                new String(message.getBody(), StandardCharsets.UTF_8))), new ChannelTopic("dc_online_alarm_push"));
        container.afterPropertiesSet();
        container.start();
        return container;
    }

    private Map<String, Object> post(String command) {
        // Sends no request body; the JSON answer is parsed into a map for containsEntry checks.
        return JSONObject.parseObject(rest.postForObject("/" + command, null, String.class));
    }

    @Test
    void startupAndShutdownAnswerByWhetherTasksRun() {
        // With no tasks running, shutdown reports error 1 with "no thread exist.".
        assertThat(post("shutdown")).containsEntry("error_code", 1).containsEntry("error_msg", "no thread exist.");
        addGroup("test-s", 1, 1, 1);
        // With one group configured, startup succeeds; a second startup is refused while the tasks
        // run, and shutdown then succeeds.
        assertThat(post("startup")).containsEntry("error_code", 0);
        assertThat(post("startup")).containsEntry("error_code", 1).containsEntry("error_msg", "thread is working.");
        assertThat(post("shutdown")).containsEntry("error_code", 0);
    }

    @Test
    void pollsAGroupIntoTheMonthlyTableTheCacheAndTheAlarmChannel() throws Exception {
        BlockingQueue<JSONObject> alarms = new LinkedBlockingQueue<>();
        // Subscribes before startup, because Redis pub/sub does not keep messages for late
        // subscribers and the first alarm would be lost.
        RedisMessageListenerContainer container = subscribe(alarms);
        // Every request gets the same reply: group voltage 405, cell 7 at 13540, and one alarm for
        // cell 7.
        replies.put("test-j-3", n -> ok("{\"BTGData\":{\"Group_Voltage\":405},"
                + "\"BTDatas\":[{\"BTID\":7,\"BTData\":[13540]}],"
                + "\"BTAlarm\":[{\"BTID\":7,\"AlarmInfo\":[{\"AlarmLevel\":1,\"Parameter\":1,\"AlarmIncident\":1}]}]}"));
        addGroup("test-j", 3, 5, 2);
        assertThat(post("startup")).containsEntry("error_code", 0);

        // Waits up to 10 seconds; poll returns null on timeout, which makes the next assertions
        // fail.
        JSONObject alarm = alarms.poll(10, SECONDS);
        container.stop();
        assertThat(alarm.getString("CMIP")).isEqualTo("test-j");
        assertThat(alarm.getString("BTGID")).isEqualTo("3");
        assertThat(alarm.getJSONArray("BTAlarm").getJSONObject(0).getIntValue("BTID")).isEqualTo(7);
        // The reply has no BTGAlarm, yet the published alarm carries it as an empty array.
        assertThat(alarm.getJSONArray("BTGAlarm")).isEmpty();
        // btgId 3 becomes "03" and BTID 7 becomes "007" in the guids; 405 is stored as "40.5" and
        // 13540 as "13.540".
        assertThat(rows("test-j-03")).containsOnly(
                Map.entry("test-j-03-Group_Voltage", "40.5"), Map.entry("test-j-03-007-voltage", "13.540"));
        JSONObject cached = cached("test-j-03-Group_Voltage");
        assertThat(cached.getString("value")).isEqualTo("40.5");
        // The cache timestamp is text in the form yyyy-MM-dd HH:mm:ss.
        assertThat(cached.getString("timestamp")).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    }

    @Test
    void storesEachReadingByItsConversionRuleAndDropsNullPoints() {
        // 65535 and 32767 appear here only in readings that the assertions below expect to find
        // neither stored nor cached.
        replies.put("test-c-1", n -> ok("{\"BTGData\":{\"Group_Voltage\":6336,\"GROUP_VOLTAGE\":65535,\"Group_Electric_Current\":29900,"
                + "\"Float_Current\":10250,\"FLOAT_CURRENT\":32767,\"Group_Temperature\":[676,450,65535],"
                + "\"Monomer_Voltage_Max_Mean_Difference\":{\"Difference_Value\":75,\"Max_Value\":0,\"BTId\":29,\"Average_Value\":65535},"
                + "\"Monomer_Voltage_Extremum_Difference\":{\"Max_Vlue\":13615,\"MinVoltage_BTID\":65535,\"Min_Value\":65535},"
                + "\"Hydrogen_Content\":65535},"
                + "\"BTDatas\":[{\"BTID\":12,\"BTData\":[13540,666,4648,98,100]}]}"));
        addGroup("test-c", 1, 5, 2);
        // Starts the tasks without going through the REST command.
        batteryListener.startThread();

        // Rows may arrive one at a time, so the test waits for the full count of 14 before
        // comparing contents.
        await().atMost(10, SECONDS).until(() -> rows("test-c-01").size() == 14);
        // Expected conversions: 6336 to "633.6", 29900 to "-10.0", 10250 to "250", temperatures
        // 676 and 450 to "17.6" and "-5.0", 75 to "0.075", and cell readings 13540 and 666 to
        // "13.540" and "16.6". Resistance, SOC, SOH and the BTId stay as they are.
        assertThat(rows("test-c-01")).containsOnly(
                Map.entry("test-c-01-Group_Voltage", "633.6"),
                Map.entry("test-c-01-Group_Electric_Current", "-10.0"),
                Map.entry("test-c-01-Float_Current", "250"),
                Map.entry("test-c-01-Group_Temperature_0", "17.6"),
                Map.entry("test-c-01-Group_Temperature_1", "-5.0"),
                Map.entry("test-c-01-Monomer_Voltage_Max_Mean_Difference_Difference_Value", "0.075"),
                Map.entry("test-c-01-Monomer_Voltage_Max_Mean_Difference_Max_Value", "0"),
                Map.entry("test-c-01-Monomer_Voltage_Max_Mean_Difference_BTId", "29"),
                Map.entry("test-c-01-Monomer_Voltage_Extremum_Difference_Max_Vlue", "13.615"),
                Map.entry("test-c-01-012-voltage", "13.540"),
                Map.entry("test-c-01-012-temperature", "16.6"),
                Map.entry("test-c-01-012-resistance", "4648"),
                Map.entry("test-c-01-012-soc", "98"),
                Map.entry("test-c-01-012-soh", "100"));
        // The 14 cache keys match the 14 rows, and the dropped points have no key at all.
        assertThat(redis.keys("cache:realtimeData:test-c-01-*")).hasSize(14)
                .doesNotContain("cache:realtimeData:test-c-01-FLOAT_CURRENT", "cache:realtimeData:test-c-01-Hydrogen_Content",
                        "cache:realtimeData:test-c-01-Monomer_Voltage_Extremum_Difference_MinVoltage_BTID");
    }

    @Test
    void failedRepliesStoreAndPublishNothing() throws Exception {
        BlockingQueue<JSONObject> alarms = new LinkedBlockingQueue<>();
        RedisMessageListenerContainer container = subscribe(alarms);
        String btgInfo = "{\"BTGData\":{\"Group_Voltage\":405},\"BTDatas\":[],\"BTGAlarm\":[]}";
        // HTTP 200, but with code 0, so the body marks the request as failed.
        replies.put("test-e-1", n -> new Reply(200, ok(btgInfo).body().replace("\"code\":1", "\"code\":0")));
        // A valid body sent with HTTP 500.
        replies.put("test-e-2", n -> new Reply(500, ok(btgInfo).body()));
        addGroup("test-e", 1, 1, 1);
        // Two groups under one cmIp, so a single CMIP check below covers both.
        addGroup("test-e", 2, 1, 1);
        batteryListener.startThread();

        // A second request of each group means its first pass is over.
        await().atMost(10, SECONDS).until(() -> hits("test-e-1") >= 2 && hits("test-e-2") >= 2);
        container.stop();
        assertThat(rows("test-e")).isEmpty();
        assertThat(redis.keys("cache:realtimeData:test-e-*")).isEmpty();
        // Alarms from other traffic may be queued; only alarms for test-e must be absent.
        assertThat(alarms).noneMatch(alarm -> "test-e".equals(alarm.getString("CMIP")));
    }

    @Test
    void passesBetweenSavesRefreshTheCacheWithoutInsertingRows() {
        // Each reply carries a new voltage: the first request sends 6001, stored as "600.1", and
        // later requests send 6002, 6003 and so on.
        replies.put("test-i-1", n -> ok("{\"BTGData\":{\"Group_Voltage\":" + (6000 + n) + "},\"BTDatas\":[]}"));
        // saveInterval 100 is large enough that, within the wait, only the first pass inserts a
        // row.
        addGroup("test-i", 1, 1, 100);
        batteryListener.startThread();

        // Three requests mean at least two passes ran after the first one.
        await().atMost(10, SECONDS).until(() -> hits("test-i-1") >= 3);
        // A later pass has overwritten the cached value from the first pass.
        assertThat(cached("test-i-01-Group_Voltage").getString("value")).isNotEqualTo("600.1");
        // Only the first pass's reading reached the table.
        assertThat(jdbc.queryForList("select value from " + TABLE + " where point_guid = 'test-i-01-Group_Voltage'", String.class))
                .containsExactly("600.1");
    }

    @Test
    void groupWithoutDelayOrSaveIntervalIsPolled() {
        replies.put("test-n-2", n -> ok("{\"BTGData\":{\"Group_Voltage\":405},\"BTDatas\":[]}"));
        // Both columns are null, and the group is still expected to be polled and stored.
        addGroup("test-n", 2, null, null);
        batteryListener.startThread();

        // The cache key appearing shows that a pass has finished, so the row check below can run
        // without waiting.
        await().atMost(10, SECONDS).until(() -> redis.hasKey("cache:realtimeData:test-n-02-Group_Voltage"));
        assertThat(rows("test-n-02")).containsOnly(Map.entry("test-n-02-Group_Voltage", "40.5"));
    }
}
