/*
 * Records open API calls in rim_api_log on a background thread, so the caller does not wait for
 * the save.
 */
package kd.imc.rim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 开放接口调用日志（rim_api_log）
 */
public class ApiLogHelper {

    private static final Log LOGGER = LogFactory.getLog(ApiLogHelper.class);

    private ApiLogHelper() {
    }

    /**
     * 后台保存一次调用：接口编码、路径、请求、响应、开始时间和耗时（毫秒）
     */
    public static void asyncSaveLog(String interfaceCode, String path, String request, String response, long startTime) {
        // The cost is computed on the calling thread before the task is submitted, so time spent
        // queued is not counted. For example, a call started at 1000 ms and logged at 1250 ms
        // gives 250.
        long cost = System.currentTimeMillis() - startTime;
        ThreadPools.executeOnce("rim-api-log", () -> {
            try {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_api_log");
                log.set("interface_code", interfaceCode);
                log.set("path", path);
                log.set("request_data", request);
                log.set("response_data", response);
                log.set("start_time", new Date(startTime));
                log.set("cost_time", cost);
                SaveServiceHelper.save(new DynamicObject[]{log});
            } catch (Exception e) {
                LOGGER.error("保存接口日志失败" + interfaceCode, e);
            }
        });
    }
}
