/*
 * On context refresh, the code splits battery parameter rows into threadCount groups by id modulo
 * threadCount and fills in a default delay and save interval. It then hands each non-empty group,
 * with the API URL, to an asynchronous fetch task. The returned futures are kept in listFuture,
 * which stopThread and startThread share: stopping interrupts every stored task and empties the
 * list, while starting is refused while any future is stored and otherwise repeats the split and
 * launch.
 */
package com.brademex.dc.fetch.listener;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.brademex.dc.fetch.dao.BatteryParamsService;
import com.brademex.dc.fetch.entity.BatteryParams;
import com.brademex.dc.fetch.model.ApiResponse;
import com.brademex.dc.fetch.thread.ThreadBatteryFetch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class BatteryListener {
    private static final Logger log = LoggerFactory.getLogger(BatteryListener.class);

    @Autowired
    BatteryParamsService batteryParamsService;

    @Autowired
    ThreadBatteryFetch threadBatteryFetch;
    // 获取api参数
    @Value("${api.url}")
    private String apiUrl;
    @Value("${api.threads}")
    private int threadCount;

    /**
     * Holds one future per launched group; an empty list means no tasks are recorded, which both
     * stop and start check.
     */
    private List<Future<String>> listFuture = new ArrayList<>();

    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.warn("启动加载电池接口");
        // 按 id 取模把电池参数分给各个异步线程
        for (int i=0; i < threadCount; i++) {
            // With threadCount 3, i=0 gets ids 3, 6, 9, i=1 gets 1, 4, 7 and i=2 gets 2, 5, 8, so
            // each row lands in exactly one group.
            List<BatteryParams> list = batteryParamsService.list(new QueryWrapper<BatteryParams>()
                    .apply("(id % {0}) = {1}", threadCount, i));
            // Empty groups start no task, so listFuture may hold fewer than threadCount futures.
            if (list.size() == 0) {
                continue;
            }
            for (BatteryParams bp: list) {
                // A null or zero delay becomes 20 and a null or zero save interval becomes 15;
                // other values pass through unchanged.
                bp.setDelay((bp.getDelay() == null || bp.getDelay().equals(0)) ? 20 : bp.getDelay());
                bp.setSaveInterval((bp.getSaveInterval() == null || bp.getSaveInterval().equals(0)) ? 15 : bp.getSaveInterval());
            }
            Future<String> future = threadBatteryFetch.getBatteryData(list, apiUrl);
            listFuture.add(future);
        }
    }

    public ApiResponse stopThread() {
        ApiResponse res = new ApiResponse();
        // With nothing recorded, it returns error code 1 without calling the fetch component.
        if (listFuture.size() == 0) {
            res.setError_code(1);
            res.setError_msg("no thread exist.");
            return res;
        }
        for (Future<String> future: listFuture) {
            threadBatteryFetch.interruptAsyncTask(future);
        }
        // Clearing after interrupting lets startThread launch again.
        listFuture.clear();
        return res;
    }

    public ApiResponse startThread() {
        ApiResponse res = new ApiResponse();
        // Refuses a second launch while futures are recorded, so once tasks exist startThread only
        // works after stopThread.
        if (listFuture.size() > 0) {
            res.setError_code(1);
            res.setError_msg("thread is working.");
            return res;
        }
        for (int i=0; i < threadCount; i++) {
            List<BatteryParams> list = batteryParamsService.list(new QueryWrapper<BatteryParams>()
                    .apply("mod(id, {0}) = {1}", threadCount, i));
            if (list.size() == 0) {
                continue;
            }
            for (BatteryParams bp: list) {
                bp.setDelay((bp.getDelay() == null || bp.getDelay().equals(0)) ? 20 : bp.getDelay());
                bp.setSaveInterval((bp.getSaveInterval() == null || bp.getSaveInterval().equals(0)) ? 15 : bp.getSaveInterval());
            }
            Future<String> future = threadBatteryFetch.getBatteryData(list, apiUrl);
            listFuture.add(future);
        }
        return res;
    }
}
