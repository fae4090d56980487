/*
 * Callable that queries, on a worker thread, the bureau results for a group of select logs and
 * reports whether all of them have finished.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询一组处理中日志（同一税号或同一数电账号）的税局处理结果，都已有结果返回true
 */
public class AsyncDeductServiceTask implements Callable<Boolean> {

    private final RequestContext rc;
    private final List<DynamicObject> selectLogs;

    public AsyncDeductServiceTask(RequestContext rc, List<DynamicObject> selectLogs) {
        this.rc = rc;
        this.selectLogs = selectLogs;
    }

    @Override
    public Boolean call() {
        // Sets the captured request context on this thread before any service call.
        RequestContext.set(rc);
        boolean done = true;
        for (DynamicObject log : selectLogs) {
            // Only logs in status 3 are queried; other logs count as done, so an empty list gives
            // true.
            if ("3".equals(log.getString("handle_status"))) {
                // &= always calls queryResult, so every processing log is queried even after an
                // earlier one returns false.
                done &= AsyncDeductSelectService.queryResult(log);
            }
        }
        return done;
    }
}
