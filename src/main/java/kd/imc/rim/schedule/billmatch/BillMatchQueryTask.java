/*
 * Scheduled job that processes pending bill-match log records a page at a time. Each run first
 * makes sure an id list is cached under BILL_MATCH_FULL_CACHE_KEY. It then reads the ids and one
 * page of rim_bill_match_log objects through InvoiceDownTaskHelper under that same key, and passes
 * the page to BillMatchGetResultService. The run and the cache refill each hold their own cluster
 * lock, so a second node skips the work instead of repeating it.
 */
package kd.imc.rim.schedule.billmatch;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.task.BillMatchGetResultService;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 三单匹配查询定时任务
 *
 */
public class BillMatchQueryTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BillMatchQueryTask.class);

    /**
     * Config key for the page size, which defaults to 900 when it is not set.
     */
    private static final String CONFIG_KEY = "bill_match_query_size";
    private static final String BILL_MATCH_FULL_CACHE_KEY = "bill_match_full_cache_key";

    /**
     * Default look-back window in days for the logs to queue, which can be changed through
     * CONFIG_BILL_MATCH_KEY.
     */
    private static final int MAX_BILL_MATCH_DEAL_DATE = 60;
    private static final String CONFIG_BILL_MATCH_KEY = "bill_match_query_dates";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("三单匹配查询定时任务执行开始... ");
        long start = System.currentTimeMillis();
        try (DLock lock = DLock.create("BillMatchQueryTask", "BillMatchQueryTask.lock")) {
            if (lock.tryLock()) {
                // Runs before the ids are read, so the helper finds a list after the cache has
                // expired. While a list is still cached, this call does nothing.
                putCacheBillMatchQuery();
                List<Long> logIds = InvoiceDownTaskHelper.getDownIds(BILL_MATCH_FULL_CACHE_KEY);
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] billMatchLogDynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_bill_match_log", logIds, pageSize, BILL_MATCH_FULL_CACHE_KEY);
                BillMatchGetResultService service = new BillMatchGetResultService();
                service.dealBillMatchLog(requestContext, billMatchLogDynamicObjects);
            } else {
                LOGGER.info("BillMatchQueryTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("三单匹配查询定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * Refills the cached id list only when it is empty. It collects the ids of rim_bill_match_log
     * rows with handle_status "0" created on or after the start of the day N days ago, and stores
     * them as JSON.
     */
    private void putCacheBillMatchQuery() {
        try (DLock lock = DLock.create("putCacheBillMatchQuery", "putCacheBillMatchQuery.lock")) {
            if (lock.tryLock()) {
                String cache = CacheHelper.get(BILL_MATCH_FULL_CACHE_KEY);
                if (!StringUtils.isEmpty(cache)) {
                    return;
                }
                int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_BILL_MATCH_DEAL_DATE, CONFIG_BILL_MATCH_KEY);
                // With the default of 60, the cutoff is midnight at the start of the day 60 days
                // before today, so unhandled logs older than that are not queued.
                Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));
                QFilter dateFilter = new QFilter("create_time", ">=", maxDate);
                QFilter handleStatusFilter = new QFilter("handle_status", "=", "0");
                DynamicObjectCollection collection = QueryServiceHelper.query(
                        "rim_bill_match_log", "id",
                        new QFilter[]{handleStatusFilter, dateFilter});
                // When nothing qualifies, no cache entry is written and the query runs again on
                // the next call.
                if (CollectionUtils.isEmpty(collection)) {
                    return;
                }
                List<Long> idList = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "bill_match_full_cache_key_hours");
                // The hours are turned into seconds for the expiry: the default 36 gives 36 * 3600
                // = 129600.
                CacheHelper.put(BILL_MATCH_FULL_CACHE_KEY, SerializationUtils.toJsonString(idList), maxHours * 60 * 60);
            } else {
                LOGGER.info("putCacheBillMatchQuery-Lock");
            }
        }
    }
}
