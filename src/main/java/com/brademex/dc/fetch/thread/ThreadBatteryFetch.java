/*
 * Polls a remote endpoint for battery-group readings, converts each reading to a scaled point
 * value, and fans the result out to a monthly database table, a Redis value cache and a Redis
 * alarm channel. getBatteryData runs on an async pool and loops until interrupted, calling
 * getBTGCDRData once per configured group. getBTGCDRData parses the reply and turns group values
 * into points through getBtgValue and per-battery readings into points through getBtData. A pass
 * counter kept by the loop decides whether rows are inserted. interruptAsyncTask cancels the
 * returned Future, and the interrupt ends the loop.
 */
package com.brademex.dc.fetch.thread;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.http.Header;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brademex.dc.fetch.dto.DcRealtimeDataDto;
import com.brademex.dc.fetch.entity.BatteryParams;
import com.brademex.dc.fetch.entity.NxAlarm;
import com.brademex.dc.fetch.entity.NxDataDc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.ResourceAccessException;

@Service
public class ThreadBatteryFetch {
    private static final Logger log = LoggerFactory.getLogger(ThreadBatteryFetch.class);

    // 数据源
    @Autowired
	private DruidDataSource dataSource;

    /**
     * Gives the year_month suffix of the target table from the report time, not from the clock, so
     * a reply reported late in one month still lands in that month's nx_data_dc_ table.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy_MM");

    /**
     * Formats the timestamp stored inside each cache entry, second precision in the server's
     * default zone.
     */
    private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Used for the multiSet of cache entries and for publishing alarm messages, with String keys
     * and Object values.
     */
    @Autowired
	private RedisTemplate<String, Object> redisTemplate;

    /**
     * The list must be non-empty: list.get(0) on an empty list throws, the generic catch prints it
     * and the task ends with a null result. The groups in the list are polled one after another on
     * this single pool thread.
     */
    @Async("batteryThreadPool")
    public Future<String> getBatteryData(List<BatteryParams> list, String url) {
        try {
            int passCount = 0;
            // Only the first element's delay (seconds) and saveInterval (passes) are read; they
            // govern every group in the list.
            BatteryParams bp0 = list.get(0);
            int delay = bp0.getDelay();
            int saveInterval = bp0.getSaveInterval();
            // The interrupt flag is checked once per pass, so an interrupt raised during an HTTP
            // call ends the loop only after the current pass finishes.
            while (!Thread.currentThread().isInterrupted()) {
                // Start of the pass, used below to pad the pass out to the configured delay.
                long begin = System.currentTimeMillis();
                for (BatteryParams bp : list) {
                    JSONObject req = new JSONObject();
                    req.put("cmIp", bp.getCmIp());
                    req.put("btgId", bp.getBtgId());
                    // getBTGCDRData catches its own exceptions, so a failing group is printed and
                    // skipped and the remaining groups in the pass are still polled.
                    getBTGCDRData(url, req, passCount);
                    // A 100 ms pause between groups; it counts toward the pass time measured for
                    // the delay.
                    Thread.sleep(100L);
                }
                // Counts full passes modulo saveInterval, starting at 0. The monthly table is
                // written on the first pass and then every saveInterval passes: with 5, passes 0,
                // 5 and 10 insert rows. The cache and the alarm channel are updated on every pass.
                passCount++;
                // A saveInterval of 0 makes this modulo throw ArithmeticException after the first
                // pass, which the generic catch prints before the task ends.
                passCount%=saveInterval;
                long end = System.currentTimeMillis();
                // Sleeps only for the remainder of the delay: with delay 10 and a pass of 3200 ms
                // the thread sleeps 6800 ms; a pass longer than 10000 ms starts the next one at
                // once.
                if ((end - begin) < delay * 1000) {
                    Thread.sleep(delay * 1000 - (end - begin));
                }
            }
            // Reached only when the loop sees the interrupt flag between passes; an interrupt
            // during a sleep goes to the InterruptedException branch instead.
            return new AsyncResult<>(bp0.getCmIp()+"--"+bp0.getBtgId()+" is over.");
        } catch (InterruptedException e) {
			// 中断异常通常由 Future.cancel(true) 触发
			log.warn("getBatteryData :shutdow.");
		} catch (Exception e) {
            // Any other exception stops polling for every group in the list, not only for the one
            // that failed.
            e.printStackTrace();
        }
        // The Future's value is null whenever the task ends through either catch branch.
        return null;
    }

    /**
     * Polls one battery group, turns the reply into points, writes them to the monthly table when
     * passCount is 0, refreshes their cache entries and publishes the group's alarms. Every
     * exception is caught and printed here. A throw before the commit writes nothing; a throw in
     * the Redis calls leaves the rows committed but skips what follows.
     */
    private void getBTGCDRData(String url, JSONObject req, int passCount) { 
        
        // Without a URL nothing is requested, written, cached or published for this group.
        if (ObjectUtils.isEmpty(url)) {
            log.error("getBTGCDRData url is empty.");
            return;
        }
        JSONObject joRet = null;
        Connection connection = null;
        PreparedStatement psCur = null;
        try {
            // cmIp and btgId are sent as form fields in the request body.
            Map<String, Object> reqParams = new HashMap<>();
            reqParams.put("cmIp", req.getString("cmIp"));
            reqParams.put("btgId", req.getString("btgId"));
            //参数位于请求正文
            HttpResponse response = HttpRequest.post(url)
                .header(Header.CONTENT_TYPE, "application/x-www-form-urlencoded")  
                .form(reqParams)
                .execute();
            // A non-200 status returns before any database, cache or alarm work for this group.
            if (response.getStatus()!= HttpStatus.OK.value()) {
                log.warn("getBTGCDRData error:"+response.getStatus());
                return;
            }
            // A body that is not JSON throws here; the generic catch prints the exception, with
            // joRet still null.
            joRet = JSONObject.parseObject(response.body());
            // The code is compared as text, so both a JSON string "1" and a JSON number 1 count as
            // success.
            if (!"1".equalsIgnoreCase(joRet.getString("code"))) {
                log.warn("getBTGCDRData return false:"+joRet.getString("code"));
                return;
            }
            JSONObject joData = joRet.getJSONObject("data");
            if (joData == null) {
                return;
            }
            // Missing jsonObjectDataMap, Data or BTGInfo objects cause a NullPointerException
            // below, which the generic catch reports together with the parsed reply.
            JSONObject jsonObjectDataMap = joData.getJSONObject("jsonObjectDataMap");
            JSONObject joBtgData = jsonObjectDataMap.getJSONObject("Data");
            // reportTime is epoch milliseconds; getLongValue gives 0 when the field is absent,
            // which becomes the epoch start in the local zone.
            long timestamp = joData.getLongValue("reportTime");
            Instant instant = Instant.ofEpochMilli(timestamp);
			// The server's default zone decides both the stored timestamp and the month of the
			// target table.
			LocalDateTime ts = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            JSONObject joBTGInfo = joBtgData.getJSONObject("BTGInfo");
            List<NxDataDc> listDc = new ArrayList<>();
            JSONObject btgInfo = joBTGInfo.getJSONObject("BTGData");
            // Device prefix is the IP plus btgId padded to two digits, so btgId 1 gives
            // "<cmIp>-01"; btgId must parse as an integer.
            String btgDeviceGuid = req.getString("cmIp") + "-" + String.format("%02d",req.getIntValue("btgId"));
            // BTGData values take three shapes: a nested object gives one point per sub-key, an
            // array gives one point per element, and anything else gives a single point.
            btgInfo.forEach((key,value)->{
                if (btgInfo.get(key) instanceof JSONObject) {
                    // 处理JSONObject，
                    JSONObject subInfo = btgInfo.getJSONObject(key);
                    subInfo.forEach((subKey, subValue) -> {
                        // For key Monomer_Voltage_Max_Mean_Difference and sub-key Max_Value the
                        // point is "<device>-Monomer_Voltage_Max_Mean_Difference_Max_Value", and
                        // getBtgValue sees both names.
                        String subPointGuid = btgDeviceGuid + "-"+key+"_"+subKey;
                        NxDataDc nd2 = new NxDataDc();
                        nd2.setId(IdUtil.getSnowflakeNextId());
                        nd2.setPointGuid(subPointGuid);
                        nd2.setTag(subPointGuid);
                        // String.valueOf turns each JSON number into its text form, so getBtgValue
                        // works on strings such as "13615".
                        nd2.setValue(getBtgValue(key,subKey,String.valueOf(subValue)));
                        nd2.setTimestamp(ts);
                        listDc.add(nd2);
                    });
                } else if (btgInfo.get(key) instanceof JSONArray) {
                    // 处理JSONArray，
                    JSONArray subArray = btgInfo.getJSONArray(key);
                    for (int i1 = 0; i1 < subArray.size(); i1++) {
                        // The element index is the suffix: Group_Temperature [676,676] gives
                        // points ..._0 and ..._1, each converted separately with an empty sub-key.
                        String btgPointGuid = btgDeviceGuid + "-"+key+"_"+i1;
                        NxDataDc nd1 = new NxDataDc();
                        nd1.setId(IdUtil.getSnowflakeNextId());
                        nd1.setPointGuid(btgPointGuid);
                        nd1.setTag(btgPointGuid);
                        nd1.setValue(getBtgValue(key,"",String.valueOf(subArray.get(i1))));
                        nd1.setTimestamp(ts);
                        listDc.add(nd1);
                    }
                } else {
                    // Scalar values use the bare key, for example "<device>-Group_Voltage".
                    String btgPointGuid = btgDeviceGuid + "-"+key;
                    NxDataDc nd1 = new NxDataDc();
                    nd1.setId(IdUtil.getSnowflakeNextId());
                    nd1.setPointGuid(btgPointGuid);
                    nd1.setTag(btgPointGuid);
                    nd1.setValue(getBtgValue(key,"",String.valueOf(value)));
                    nd1.setTimestamp(ts);
                    listDc.add(nd1);
                }
            });
            // BTDatas is required; each entry's BTID is padded to three digits, so BTID 5 gives
            // "<device>-005".
            JSONArray jaBtInfo = joBTGInfo.getJSONArray("BTDatas");
            for(int k=0;k<jaBtInfo.size();k++){
                JSONObject btInfo = jaBtInfo.getJSONObject(k);
                String btBatteryGuid = btgDeviceGuid + "-" + String.format("%03d",btInfo.getIntValue("BTID"));
                JSONArray btValue = btInfo.getJSONArray("BTData");
                // The position inside BTData picks the measure in getBtData, so the order of the
                // device's array matters.
                for(int i=0;i<btValue.size();i++){
                    listDc.add(getBtData(i,btValue.getString(i), btBatteryGuid,ts));
                }
            }
            // insert into nx_data_dc_yyyy_MM
            String tablePrefix = "nx_data_dc_";
            String dataMonth = DATE_FMT.format(ts);
            // Only the formatted month is concatenated into the SQL; all row values are bound as
            // parameters.
            String sqlCurMonth = "insert into "+tablePrefix+dataMonth+"(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);";

            connection = dataSource.getConnection();

            // 获取PreparedStatement对象，用于执行预编译的SQL语句
            psCur = connection.prepareStatement(sqlCurMonth);

            // 设置自动提交为false，开启事务管理
            connection.setAutoCommit(false);

            Map<String, Object> mapReal = new HashMap<>();
            // Points with a null value are left out of both the insert and the cache. On passes
            // where passCount is not 0, nothing is batched and the commit below has no rows.
            if (listDc.size() > 0) {
                for (NxDataDc ddc : listDc) {
                    if (ddc.getValue() != null) {
                        if (passCount == 0) {
                            psCur.setObject(1, ddc.getId());
                            psCur.setString(2, ddc.getPointGuid());
                            psCur.setString(3, ddc.getTag());
                            psCur.setString(4, ddc.getValue());
                            psCur.setObject(5, ddc.getTimestamp());
                            psCur.addBatch();
                        }
                        JSONObject jo = new JSONObject();
                        jo.put("value", ddc.getValue());
                        jo.put("timestamp", ddc.getTimestamp().format(DATE_TIME_FMT));
                        // Keys are "cache:realtimeData:" plus the point guid, and a later point
                        // with the same guid replaces an earlier one in the map.
                        mapReal.put("cache:realtimeData:" + ddc.getPointGuid(), jo.toString());
                    }
                }
                if (passCount == 0) {
                    // The batch is executed only on save passes, matching the addBatch gate above.
                    psCur.executeBatch();
                    psCur.clearBatch();
                }
            }

            // Commit runs before the Redis writes, so a database failure leaves the cache and the
            // alarm channel untouched for this reply.
            connection.commit();
            //插入实时表  
            if (mapReal.size() > 0) {
                // All cache entries for the group go out in a single multiSet call.
                redisTemplate.opsForValue().multiSet(mapReal);
            }
            // An alarm message is published for every successfully parsed reply, even with no
            // alarms, so listeners always get the latest report time for the group.
            JSONObject joAlarm = new JSONObject();
            joAlarm.put("reportTime",timestamp);
            joAlarm.put("CMIP",req.getString("cmIp"));
            joAlarm.put("BTGID",req.getString("btgId"));
            // An alarm array that is present is forwarded as received, and a missing one becomes
            // an empty array, so both fields always exist in the message.
            if(joBTGInfo.containsKey("BTAlarm") || joBTGInfo.containsKey("BTGAlarm")){
                if(joBTGInfo.containsKey("BTGAlarm")){
                    JSONArray jaBtgAlarm = joBTGInfo.getJSONArray("BTGAlarm");
                    joAlarm.put("BTGAlarm",jaBtgAlarm);
                } else {
                    joAlarm.put("BTGAlarm",new JSONArray());
                }
                if(joBTGInfo.containsKey("BTAlarm")){
                    JSONArray jaBtAlarm = joBTGInfo.getJSONArray("BTAlarm");
                    joAlarm.put("BTAlarm",jaBtAlarm);
                } else {
                    joAlarm.put("BTAlarm",new JSONArray());
                }
            } else {
                joAlarm.put("BTGAlarm",new JSONArray());
                joAlarm.put("BTAlarm",new JSONArray());
            }
            // 发布到告警队列
            redisTemplate.convertAndSend("dc_online_alarm_push", joAlarm.toString());
        } catch (ResourceAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // The parsed reply is printed along with the exception so that the payload that broke
            // parsing can be traced.
            if (joRet != null) {
                System.out.println(joRet.toJSONString());
            }
            e.printStackTrace();
        } finally {
            // The statement is closed before the connection, which goes back to the pool; a
            // failure on either close is only logged.
            try {
                if (psCur != null)
                    psCur.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                log.warn("close connection exception.");
            }
        }
    }

    /**
     * Follows the same path as getBTGCDRData, but the reply comes from genTestJSon instead of an
     * HTTP call. It also batches NxAlarm rows into nx_alarm inside the same transaction, writes
     * cache entries one key at a time, and publishes alarms only when BTAlarm or BTGAlarm is
     * present.
     */
    private void getBTGCDRDataBak(String url, JSONObject req, int passCount) { 
        
        // Here the URL is only checked and logged; no request is made with it.
        if (ObjectUtils.isEmpty(url)) {
            log.error("getBTGCDRData url is empty.");
        }
        JSONObject joRet = null;
        Connection connection = null;
        PreparedStatement psCur = null;
        PreparedStatement psRealdata = null;
        PreparedStatement psIns = null;
        try {
            Map<String, Object> reqParams = new HashMap<>();
            reqParams.put("cmIp", req.getString("cmIp"));
            reqParams.put("btgId", req.getString("btgId"));
            // The fixed reply stands in for the HTTP body, so the status check done in
            // getBTGCDRData has no counterpart here.
            joRet = genTestJSon(req.getString("cmIp"), req.getString("btgId"));
            if (!"1".equalsIgnoreCase(joRet.getString("code"))) {
                log.warn("getBTGCDRData return false:"+joRet.getString("code"));
                return;
            }
            JSONObject joData = joRet.getJSONObject("data");
            if (joData == null) {
                return;
            }
            JSONObject jsonObjectDataMap = joData.getJSONObject("jsonObjectDataMap");
            JSONObject joBtgData = jsonObjectDataMap.getJSONObject("Data");
            long timestamp = joData.getLongValue("reportTime");
            Instant instant = Instant.ofEpochMilli(timestamp);
			LocalDateTime ts = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            JSONObject joBTGInfo = joBtgData.getJSONObject("BTGInfo");
            List<NxDataDc> listDc = new ArrayList<>();
            List<NxAlarm> listNa = new ArrayList<>();
            JSONObject btgInfo = joBTGInfo.getJSONObject("BTGData");
            String btgDeviceGuid = req.getString("cmIp") + "-" + String.format("%02d",req.getIntValue("btgId"));
            btgInfo.forEach((key,value)->{
                if (btgInfo.get(key) instanceof JSONObject) {
                    // 处理JSONObject，
                    JSONObject subInfo = btgInfo.getJSONObject(key);
                    subInfo.forEach((subKey, subValue) -> {
                        String subPointGuid = btgDeviceGuid + "-"+key+"_"+subKey;
                        NxDataDc nd2 = new NxDataDc();
                        nd2.setId(IdUtil.getSnowflakeNextId());
                        nd2.setPointGuid(subPointGuid);
                        nd2.setTag(subPointGuid);
                        nd2.setValue(getBtgValue(key,subKey,String.valueOf(subValue)));
                        nd2.setTimestamp(ts);
                        listDc.add(nd2);
                    });
                } else if (btgInfo.get(key) instanceof JSONArray) {
                    // 处理JSONArray，
                    JSONArray subArray = btgInfo.getJSONArray(key);
                    for (int i1 = 0; i1 < subArray.size(); i1++) {
                        String btgPointGuid = btgDeviceGuid + "-"+key+"_"+i1;
                        NxDataDc nd1 = new NxDataDc();
                        nd1.setId(IdUtil.getSnowflakeNextId());
                        nd1.setPointGuid(btgPointGuid);
                        nd1.setTag(btgPointGuid);
                        nd1.setValue(getBtgValue(key,"",String.valueOf(subArray.get(i1))));
                        nd1.setTimestamp(ts);
                        listDc.add(nd1);
                    }
                } else {
                    String btgPointGuid = btgDeviceGuid + "-"+key;
                    NxDataDc nd1 = new NxDataDc();
                    nd1.setId(IdUtil.getSnowflakeNextId());
                    nd1.setPointGuid(btgPointGuid);
                    nd1.setTag(btgPointGuid);
                    nd1.setValue(getBtgValue(key,"",String.valueOf(value)));
                    nd1.setTimestamp(ts);
                    listDc.add(nd1);
                }
            });
            JSONArray jaBtInfo = joBTGInfo.getJSONArray("BTDatas");
            for(int k=0;k<jaBtInfo.size();k++){
                JSONObject btInfo = jaBtInfo.getJSONObject(k);
                String btBatteryGuid = btgDeviceGuid + "-" + String.format("%03d",btInfo.getIntValue("BTID"));
                JSONArray btValue = btInfo.getJSONArray("BTData");
                for(int i=0;i<btValue.size();i++){
                    listDc.add(getBtData(i,btValue.getString(i), btBatteryGuid,ts));
                }
            }

            // insert into nx_data_dc_yyyy_MM
            String tablePrefix = "nx_data_dc_";
            String dataMonth = DATE_FMT.format(ts);
            String sqlCurMonth = "insert into "+tablePrefix+dataMonth+"(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);";
            // 插入数据的SQL语句，用于插入告警数据
            String sqlIns = "insert into nx_alarm(system_type, serial_no, point_guid, msg_type,"
                    + "start_time, snapshot, content, suggestion, alarm_level, alarm_type, id)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?);";

            connection = dataSource.getConnection();

            // 获取PreparedStatement对象，用于执行预编译的SQL语句
            psCur = connection.prepareStatement(sqlCurMonth);
            psIns = connection.prepareStatement(sqlIns);

            // 设置自动提交为false，开启事务管理
            connection.setAutoCommit(false);

            // Cache entries are collected as key and value pairs and written after the commit.
            List<DcRealtimeDataDto> listReal = new ArrayList<>();
            if (listDc.size() > 0) {
                for (NxDataDc ddc : listDc) {
                    if (ddc.getValue() != null) {
                        if (passCount == 0) {
                            psCur.setObject(1, ddc.getId());
                            psCur.setString(2, ddc.getPointGuid());
                            psCur.setString(3, ddc.getTag());
                            psCur.setString(4, ddc.getValue());
                            psCur.setObject(5, ddc.getTimestamp());
                            psCur.addBatch();
                        }
                        JSONObject jo = new JSONObject();
                        jo.put("value", ddc.getValue());
                        jo.put("timestamp", ddc.getTimestamp().format(DATE_TIME_FMT));
                        listReal.add(new DcRealtimeDataDto("cache:realtimeData:" + ddc.getPointGuid(), jo.toString()));
                    }
                }
                if (passCount == 0) {
                    psCur.executeBatch();
                    psCur.clearBatch();
                }
            }
            //插入告警表
            if(listNa.size() > 0){
                for (NxAlarm na : listNa) {
                    // system_type is bound as "dc", and content and suggestion are bound as empty
                    // strings.
                    psIns.setObject(1, "dc");
                    psIns.setObject(2, na.getSerialNo());
                    psIns.setObject(3, na.getPointGuid());
                    psIns.setObject(4, na.getMsgType());
                    psIns.setObject(5, na.getStartTime());
                    psIns.setObject(6, na.getSnapshot());
                    psIns.setObject(7, "");
                    psIns.setObject(8, "");
                    psIns.setObject(9, na.getAlarmLevel());
                    psIns.setObject(10, na.getAlarmType());
                    psIns.setObject(11, na.getId());
                    psIns.addBatch();
                }
                psIns.executeBatch();
                psIns.clearBatch();
            }

            // Commit covers both batches; on a non-save pass it holds only the alarm rows, if any.
            connection.commit();
            //插入实时表  
            if (listReal.size() > 0) {
                for (DcRealtimeDataDto dto : listReal) {
                    // One Redis round trip per key.
                    redisTemplate.opsForValue().set(dto.getKey(), dto.getValue());
                }
            }
            // Unlike getBTGCDRData, no message is sent when the reply carries neither alarm array.
            if(joBTGInfo.containsKey("BTAlarm") || joBTGInfo.containsKey("BTGAlarm")){
                JSONObject joAlarm = new JSONObject();
                joAlarm.put("reportTime",timestamp);
                joAlarm.put("CMIP",req.getString("cmIp"));
                joAlarm.put("BTGID",req.getString("btgId"));
                if(joBTGInfo.containsKey("BTGAlarm")){
                    JSONArray jaBtgAlarm = joBTGInfo.getJSONArray("BTGAlarm");
                    joAlarm.put("BTGAlarm",jaBtgAlarm);
                } else {
                    joAlarm.put("BTGAlarm",new JSONArray());
                }
                if(joBTGInfo.containsKey("BTAlarm")){
                    JSONArray jaBtAlarm = joBTGInfo.getJSONArray("BTAlarm");
                    joAlarm.put("BTAlarm",jaBtAlarm);
                } else {
                    joAlarm.put("BTAlarm",new JSONArray());
                }
                // 发布到告警队列
                redisTemplate.convertAndSend("dc_online_alarm_push", joAlarm.toString());
            }
        } catch (ResourceAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            if (joRet != null) {
                System.out.println(joRet.toJSONString());
            }
            e.printStackTrace();
        } finally {
            try {
                if (psIns != null)
                    psIns.close();
                if (psCur != null)
                    psCur.close();
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                log.warn("close connection exception.");
            }
        }
    }

    /**
     * Builds an alarm row for one entry of an AlarmInfo array: AlarmIncident becomes the snapshot
     * text, AlarmLevel the level and Parameter the alarm type. The serial number is a random UUID
     * and the id a snowflake id, so repeated reports of the same alarm give distinct rows.
     * getInteger returns null for a missing field.
     */
    private NxAlarm getBtAlarm(String pointGuid, JSONObject alarmInfo,LocalDateTime occur) { 
        NxAlarm na = new NxAlarm();
        na.setId(IdUtil.getSnowflakeNextId());
        na.setSystemType("dc");
        na.setSerialNo(UUID.randomUUID().toString());
        na.setPointGuid(pointGuid);
        na.setMsgType(1);
        na.setSnapshot(alarmInfo.getString("AlarmIncident"));
        na.setAlarmLevel(alarmInfo.getInteger("AlarmLevel"));
        na.setAlarmType(alarmInfo.getInteger("Parameter"));
        na.setStartTime(occur);
        return na;
    }

    /**
     * Maps one BTData element to a battery point by its index: 0 voltage, 1 temperature, 2
     * resistance, 3 soc, and any higher index soh. Values are never null here, so these points are
     * always stored and cached.
     */
    private NxDataDc getBtData(int ind,String value, String batteryGuid,LocalDateTime occur) { 
        NxDataDc nd = new NxDataDc();
        String pointGuid="";
        nd.setId(IdUtil.getSnowflakeNextId());
        switch (ind) {
            case 0:{
                pointGuid = batteryGuid+"-voltage";
                // Thousandths to units with three decimals: 13540 gives "13.540", and 0 gives
                // "0.000". A non-numeric value throws and the whole reply for the group is
                // dropped.
                BigDecimal pV = NumberUtil.div(value,"1000").setScale(3,RoundingMode.HALF_UP);
                nd.setValue(pV.toString());
            }break;
            case 1:{
                pointGuid = batteryGuid+"-temperature";
                // Offset of 500 in tenths: 666 gives 166 and then "16.6", and 550 gives "5.0".
                // Integer.valueOf throws on text that is not an integer.
                Integer temp = Integer.valueOf(value) - 500;
                BigDecimal pV = NumberUtil.div(String.valueOf(temp),"10").setScale(1,RoundingMode.HALF_UP);
                nd.setValue(pV.toString());
            }break;
            case 2:{
                pointGuid = batteryGuid+"-resistance";
                // Indexes 2 to 4 keep the device's text as received, including 65535.
                nd.setValue(value);
            }break;
            case 3:{
                pointGuid = batteryGuid+"-soc";
                nd.setValue(value);
            }break;
            default:{
                pointGuid = batteryGuid+"-soh";
                nd.setValue(value);
            }break;
        }
        nd.setPointGuid(pointGuid);
        nd.setTag(pointGuid);
        nd.setTimestamp(occur);
        return nd;
    }

    /*
    电池组遥信，遥测，告警值转换
    */
    private String getBtgValue(String key, String subKey, String value) {
        // Keys are compared ignoring case. Only digit strings are scaled, to tenths: 6336 gives
        // "633.6". Other text, such as a negative or decimal value, is returned unchanged, and "0"
        // and 65535 fall through unscaled to the check at the end.
        if ("Group_Voltage".equalsIgnoreCase(key)) {
            // The pattern accepts one or more digits only, so "-5", "12.5" and "" are returned as
            // they are.
            if (!ReUtil.isMatch("^[0-9]\\d*$", value)) {
                return value;
            }
            // A value of 0 skips the scaling and returns "0" through the final check, while 65535
            // skips it and becomes null.
            if (!"0".equals(value) && !"65535".equals(value)) {
                BigDecimal pV = NumberUtil.div(value, "10").setScale(1, RoundingMode.HALF_UP);
                return pV.toString();            
            }
        } else if ("Group_Electric_Current".equalsIgnoreCase(key)) {
            // 32767 gives null. Otherwise the offset is 30000 in tenths: 30000 gives "0.0", 30125
            // gives "12.5", and 29900 gives "-10.0".
            if("32767".equals(value)){
                return null;
            }
            Integer temp = Integer.valueOf(value) - 30000;
            BigDecimal pV = NumberUtil.div(String.valueOf(temp), "10").setScale(1, RoundingMode.HALF_UP);
            return pV.toString();            
        } else if ("Float_Current".equalsIgnoreCase(key)) {
            if("32767".equals(value)){
                return null;
            }
            // 32767 gives null. Otherwise the offset is 10000 with no scaling: 10250 gives "250".
            Integer temp = Integer.valueOf(value) - 10000;
            return String.valueOf(temp);
        } else if ("Group_Temperature".equalsIgnoreCase(key)) {
            // 单位一样，值从集合中取
            if("65535".equals(value)){
                return null;
            }
            Integer temp = Integer.valueOf(value) - 500;
            // Each array element arrives here on its own, with an offset of 500 in tenths: 676
            // gives "17.6", and 65535 gives null.
            BigDecimal pV = NumberUtil.div(String.valueOf(temp), "10").setScale(1, RoundingMode.HALF_UP);
            return pV.toString();            
        } else if ("Monomer_Voltage_Max_Mean_Difference".equalsIgnoreCase(key)) {
            // Only these three sub-keys are scaled, by thousandths: 13615 gives "13.615". Other
            // sub-keys such as BTId fall through unchanged.
            if("Difference_Value".equalsIgnoreCase(subKey) || "Average_Value".equalsIgnoreCase(subKey) 
                || "Max_Value".equalsIgnoreCase(subKey)){
                if (!ReUtil.isMatch("^[0-9]\\d*$", value)) {
                    return value;
                }
                if (!"0".equals(value) && !"65535".equals(value)) {
                    BigDecimal pV = NumberUtil.div(value, "1000").setScale(3, RoundingMode.HALF_UP);
                    return pV.toString();            
                }
            }                
        } else if ("Monomer_Voltage_Extremum_Difference".equalsIgnoreCase(key)) {
            // Same thousandths scaling for the Min_Value and Max_Vlue sub-keys; with Min_Value 0
            // the value reaches the final check and stays "0".
            if("Min_Value".equalsIgnoreCase(subKey) || "Max_Vlue".equalsIgnoreCase(subKey)){
                if (!ReUtil.isMatch("^[0-9]\\d*$", value)) {
                    return value;
                }
                if (!"0".equals(value) && !"65535".equals(value)) {
                    BigDecimal pV = NumberUtil.div(value, "1000").setScale(3, RoundingMode.HALF_UP);
                    return pV.toString();            
                }
            }                
        } 
        // Only values that fall through the branches above reach this check. So 65535 becomes null
        // for unlisted keys, for the scaled keys, and for subKeys that are not scaled. A null
        // result keeps the point out of both the monthly table and the cache.
        if("65535".equals(value)){
            return null;
        }
        // Text that is neither scaled nor 65535 is returned exactly as received.
        return value;
        
    }

    /**
     * Builds a fixed reply in the shape getBTGCDRData reads: code 1, one BTGData object, a BTAlarm
     * array and no BTGAlarm, and 48 batteries with three readings each, so getBtData sees only
     * indexes 0 to 2. reportTime is the current time, so the timestamp and the month table follow
     * the clock.
     */
    private JSONObject genTestJSon(String cmIp, String btgId) {
        Instant ts = Instant.now();
        long millis = ts.toEpochMilli();
        String s = "{\"code\":1,\"data\":{\"jsonObjectDataMap\":{\"Data\":{\"CMInfo\":{\"BTGCounts\":1,"
        + "\"CMIP\":\"192.168.4.102\"},"
        + "\"BTGInfo\":{\"BTGData\":{\"BTGChargeDischarge\":2,\"Group_SOH_Lowest\":65535,"
        + "\"Group_Voltage\":6336,\"Monomer_Voltage_Max_Mean_Difference\":{\"Difference_Value\":13202,"
        + "\"BTId\":29,\"Average_Value\":13202,\"Max_Value\":13615},\"Insulation_Positive_Resistance\":65535,"
        + "\"Ripple_Voltage\":65535,\"Float_Current\":32767,\"Group_Temperature\":[676,676],"
        + "\"Group_SOH_GroupVoltage\":65535,\"Group_SOC_Lowest\":65535,"
        + "\"Monomer_Voltage_Extremum_Difference\":{\"Min_Value\":0,\"MaxVoltage_BTID\":29,"
        + "\"Max_Vlue\":13615,\"MinVoltage_BTID\":37},\"Insulation_Negative_Resistance\":65535,"
        + "\"Group_SOC_GroupVoltage\":65535,\"Hydrogen_Content\":65535,\"Group_Electric_Current\":30000},\"BTCounts\":48,"
        + "\"BTAlarm\":[{\"BTID\":37,\"AlarmInfo\":[{\"AlarmLevel\":1,\"Parameter\":1,\"AlarmIncident\":1},"
        + "{\"AlarmLevel\":1,\"Parameter\":3,\"AlarmIncident\":3},{\"AlarmLevel\":1,\"Parameter\":3,\"AlarmIncident\":68}]}],"
        + "\"BTGID\":1,\"BTDatas\":[{\"BTID\":1,\"BTData\":[13540,666,4648]},{\"BTID\":2,\"BTData\":[13485,673,4596]},"
        + "{\"BTID\":3,\"BTData\":[13520,665,4587]},{\"BTID\":4,\"BTData\":[13479,550,4639]},"
        + "{\"BTID\":5,\"BTData\":[13382,671,4596]},{\"BTID\":6,\"BTData\":[13479,672,4401]},"
        + "{\"BTID\":7,\"BTData\":[13502,671,4492]},{\"BTID\":8,\"BTData\":[13467,674,4408]},"
        + "{\"BTID\":9,\"BTData\":[13506,888,4410]},{\"BTID\":10,\"BTData\":[13465,672,4539]},"
        + "{\"BTID\":11,\"BTData\":[13488,670,4416]},{\"BTID\":12,\"BTData\":[13549,672,4524]},"
        + "{\"BTID\":13,\"BTData\":[13526,674,4459]},{\"BTID\":14,\"BTData\":[13466,669,4408]},"
        + "{\"BTID\":15,\"BTData\":[13458,663,4460]},{\"BTID\":16,\"BTData\":[13567,662,4668]},"
        + "{\"BTID\":17,\"BTData\":[13541,672,4385]},{\"BTID\":18,\"BTData\":[13504,660,4464]},"
        + "{\"BTID\":19,\"BTData\":[13558,668,4724]},{\"BTID\":20,\"BTData\":[13501,672,4823]},"
        + "{\"BTID\":21,\"BTData\":[13478,666,4795]},{\"BTID\":22,\"BTData\":[13529,668,4631]},"
        + "{\"BTID\":23,\"BTData\":[13459,669,4879]},{\"BTID\":24,\"BTData\":[13480,662,4763]},"
        + "{\"BTID\":25,\"BTData\":[13585,663,4669]},{\"BTID\":26,\"BTData\":[13491,668,4520]},"
        + "{\"BTID\":27,\"BTData\":[13395,664,4687]},{\"BTID\":28,\"BTData\":[13590,671,4620]},"
        + "{\"BTID\":29,\"BTData\":[13615,672,4764]},{\"BTID\":30,\"BTData\":[13453,660,4630]},"
        + "{\"BTID\":31,\"BTData\":[13490,671,4530]},{\"BTID\":32,\"BTData\":[13519,671,4849]},"
        + "{\"BTID\":33,\"BTData\":[13507,673,4629]},{\"BTID\":34,\"BTData\":[13449,664,4645]},"
        + "{\"BTID\":35,\"BTData\":[13436,672,4790]},{\"BTID\":36,\"BTData\":[13399,668,4738]},"
        + "{\"BTID\":37,\"BTData\":[0,670,0]},{\"BTID\":38,\"BTData\":[13459,674,4751]},"
        + "{\"BTID\":39,\"BTData\":[13416,667,4758]},{\"BTID\":40,\"BTData\":[13493,670,4724]},"
        + "{\"BTID\":41,\"BTData\":[13420,668,4620]},{\"BTID\":42,\"BTData\":[13341,676,4764]},"
        + "{\"BTID\":43,\"BTData\":[13514,676,4552]},{\"BTID\":44,\"BTData\":[13445,675,4493]},"
        + "{\"BTID\":45,\"BTData\":[13356,671,4564]},{\"BTID\":46,\"BTData\":[13409,679,4504]},"
        + "{\"BTID\":47,\"BTData\":[13484,665,4669]},{\"BTID\":48,\"BTData\":[13465,670,4331]}]}}}," 
        + "\"reportTime\":" + millis + "},\"success\":true}";
        // A change to the literal that breaks the JSON throws here, and getBTGCDRDataBak's generic
        // catch prints it.
        return JSONObject.parseObject(s);
    
    }

	/**
	 * cancel(true) interrupts the pool thread running getBatteryData; a sleeping thread leaves
	 * through InterruptedException, and a busy thread leaves at the next loop check. It has no
	 * effect on a task that has already finished.
	 */
	public void interruptAsyncTask(Future<String> future) {
        future.cancel(true);
	}

    /**
     * Standalone check of how a JSONObject with a null value prints. With fastjson's default
     * settings the null field is left out of toString, so only the timestamp appears.
     */
    public static void main(String[] args) {
        JSONObject jo = new JSONObject();
        String va = null; 
        jo.put("value", va);
        jo.put("timestamp", "2024-07-08 16:48:32");
        System.out.println(jo.toString());
	}
}
