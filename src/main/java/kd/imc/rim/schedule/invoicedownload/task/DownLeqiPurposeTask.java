/*
 * Processes pending rim_leqi_purpose records, those with handle_status 0, by submitting one
 * LeqiPurposeServiceTask per record ID to a fixed thread pool shared by every run in the JVM. Each
 * run holds a distributed lock, waits a random delay, then makes two passes. The first pass covers
 * records whose operate_type is not 3. The second covers operate_type 3, whose records are only
 * submitted after a configured number of hours past their createtime. Each pass reads pages
 * ordered by createtime and stops at the first empty page or after 30 pages.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 下载乐企用途数据
 * 
 */
public class DownLeqiPurposeTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(DownLeqiPurposeTask.class);
    private static final String CONFIG_KEY = "inoutput_down_size";
    /**
     * Read once at class load with a default of 6. A config change takes effect only after the
     * class is reloaded.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(6, "rim_sch", "leqipurpose_down_pool_size");
    private static ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("DownLeqiPurposeTask", THREADPOOL_SIZE);
    static {
        LOGGER.info("下载乐企用途初始化线程池:{}", THREADPOOL_SIZE);
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("下载乐企用途定时任务执行开始... ");
        long start = System.currentTimeMillis();
        DLock lock = DLock.create("DownLeqiPurposeTask", "DownLeqiPurposeTask.lock");
        try {
            // If another node holds the lock, this run only logs and ends.
            if (lock.tryLock()) {
                InvoiceDownTaskHelper.delayedExecute();
                // 启动下载
                batchDownPurpose(requestContext, false);
                batchDownPurpose(requestContext, true);
            } else {
                LOGGER.info("DownLeqiPurposeTask-Lock");
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }

        long end = System.currentTimeMillis();
        LOGGER.info("下载乐企用途定时任务执行结束,耗时：" + (end - start));
    }

    /**
     * 分批次同步下载
     * 
     * @param requestContext
     */
    private void batchDownPurpose(RequestContext requestContext, boolean isSelect) {
        // With the default of 300 per page and at most 30 pages, one pass reads up to 9000 rows.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, "leqipurpose_down_size");

        for (int i = 1; i <= 30; i++) {
            int count = downPurpose(requestContext, i, pageSize, isSelect);
            if (count < 1) {
                break;
            }
        }

    }

    /**
     * Returns the number of rows read, not the number submitted. A page whose records were all
     * deferred therefore still lets the caller move on to the next page.
     */
    private int downPurpose(RequestContext requestContext, int pageNo, int pageSize, boolean isSelect) {
        QFilter filter = new QFilter("handle_status","=", "0");
        if (isSelect) {
            filter.and("operate_type", "=", "3");
        } else {
            filter.and("operate_type", "!=", "3");
        }
        // 用途查询
        List<Object> idList = new ArrayList<>(8);
        ORM orm = ORM.create();
        DataSet ds = null;
        int count = 0;
        // Delay in hours for operate_type 3 records, default 24.
        int hour = InvoiceDownloadConstant.getPageSizeFromConfig(24, "leqipurpose_down_hour");
        Date nowDate = new Date();
        try {
            // Offset paging: pageNo 3 with pageSize 300 starts at row 600.
            int from = (pageNo - 1) * pageSize;
            ds =
                    orm.queryDataSet("rim.common.DownLeqiPurposeTask", "rim_leqi_purpose",
                            "id,createtime,operate_type",
                            new QFilter[] {filter}, "createtime", from,
                            pageSize);
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_leqi_purpose");
            if (collection != null) {
                count = collection.size();
                for (DynamicObject obj : collection) {
                    String operateType = obj.getString("operate_type");
                    if ("3".equals(operateType)) {
                        // 操作类型3的数据在创建时间加上配置的小时数之后再同步
                        Date addHour = DateUtils.addHour(obj.getDate("createtime"), hour);
                        if (addHour.compareTo(nowDate) < 0) {
                            idList.add(obj.get("id"));
                        }
                    } else {
                        idList.add(obj.get("id"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // No eligible IDs, so nothing is submitted. The row count still tells the caller whether
        // to read the next page.
        if (CollectionUtils.isEmpty(idList)) {
            return count;
        }
        // 提交到线程池并控制并发数
        int index = 0;
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        for (Object id : idList) {
            LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext, id);
            futureList.add(threadPool.submit(task));
            index++;
            // futureWait is called after each submission with the pool size and the running number
            // of tasks submitted.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        // Called once more after the loop with the pool size in both arguments, before the page's
        // row count is returned.
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        return count;
    }


}
