/*
 * Callable that queries the bureau result of a single select log on a worker thread.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询一条处理中日志的税局处理结果，已有结果返回true
 */
public class AsyncDeductSingleServiceTask implements Callable<Boolean> {

    private final RequestContext rc;
    private final DynamicObject selectLog;

    public AsyncDeductSingleServiceTask(RequestContext rc, DynamicObject selectLog) {
        this.rc = rc;
        this.selectLog = selectLog;
    }

    @Override
    public Boolean call() {
        // Sets the captured request context on this thread. The result is queryResult's own, which
        // is false while the batch is still processing.
        RequestContext.set(rc);
        return AsyncDeductSelectService.queryResult(selectLog);
    }
}
