/*
 * Scheduled task that logs the start of cache preparation and hands all the work to
 * InvoiceDownTaskHelper.putCacheHeadDownload. It reads neither the request context nor the
 * parameter map.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 表头下载任务准备：把近期待下载的日志写入存证下载和RPA下载两个缓存，供下载定时任务分批取用
 */
public class TableHeadApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载任务缓存准备开始");
        // The flag is always true here, so every run takes the same branch inside the helper.
        InvoiceDownTaskHelper.putCacheHeadDownload(true);
    }
}
