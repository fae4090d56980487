/*
 * Scheduled job that fetches the results of asynchronous selection requests recorded in
 * rim_select_log. Under a cluster lock it caches the ids of logs with handle_status "3", then
 * repeatedly takes a page of logs through InvoiceDownTaskHelper and passes it to handle. handle
 * groups the logs by tax_no. When the select_log_city switch is "1", tax numbers whose dk type is
 * "4" go to the account-based path and the rest go to the per-tax-number path. Both paths either
 * run AsyncDeductServiceTask inline or submit it to a shared fixed thread pool, depending on the
 * sync_deduct_thread switch.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 异步勾选结果查询
 *
 */
public class AsyncDeductSelectTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectTask.class);

    /**
     * Read once when the class loads, with a default of 10, so later config changes do not resize
     * the pool. It is also the limit passed to every CommonUtils.futureWait call.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(10, "rim_sch", "deduct_pool_size");

    /**
     * A single pool shared by all runs of this task in the JVM, created when the class loads.
     */
    private static ThreadPool threadPool =  ThreadPools.newFixedThreadPool("AsyncDeductSelectTask", THREADPOOL_SIZE);
    static {
        LOGGER.info("勾选初始化线程池:{}",THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("异步勾选结果查询定时任务执行开始... ");
        try (DLock lock = DLock.create("AsyncDeductSelectTask", "AsyncDeductSelectTask")){
            if (lock.tryLock()) {
                // false means the cache was empty and no log with handle_status "3" exists, so the
                // run ends without paging.
                if (!this.putIdToCache()) {
                    return;
                }
                InvoiceDownTaskHelper.delayedExecute();
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(800, "async_deduct_size");
                int countPages = InvoiceDownloadConstant.getPageSizeFromConfig(100, "async_deduct_count_page");
                // Stops early once a page reports no further work. With the defaults of 800 and
                // 100, a run handles at most 100 pages.
                for (int pageNo = 1; pageNo <= countPages; pageNo++) {
                    int result = this.queryLogByQueue(pageSize, requestContext);
                    if (result < 1) {
                        break;
                    }
                }
            } else {
                LOGGER.info("AsyncDeductSelectTask-Lock");
            }
        }
        LOGGER.info("异步勾选结果查询定时任务执行结束... ");
    }

    /**
     * Fills async_deduct_cache only when it is empty, storing the ids ordered by create_time as
     * JSON for the configured number of hours (default 24, which is 86400 seconds). It returns
     * true whenever a list was already cached or has just been stored.
     */
    private boolean putIdToCache() {
        String cache = CacheHelper.get("async_deduct_cache");
        if (StringUtils.isEmpty(cache)) {
            QFilter handleStatusFilter = new QFilter("handle_status", "=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "rim_select_log","id",
                    handleStatusFilter.toArray(), "create_time");
            if (CollectionUtils.isEmpty(collection)) {
                return false;
            }
            List<Long> ids = collection.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "async_deduct_cache_hours");
            CacheHelper.put("async_deduct_cache", SerializationUtils.toJsonString(ids), maxHours * 60 * 60);
        }
        return true;
    }

    /**
     * Returns 1 when the id list read before paging had at least pageSize entries, which tells
     * execute to fetch another page. For example, 1200 ids with pageSize 800 give 1, while 500 ids
     * give 0 after those logs are handled.
     */
    private int queryLogByQueue(int pageSize, RequestContext rc) {
        int result = 0;
        List<Long> selectLogIds = InvoiceDownTaskHelper.getDownIds("async_deduct_cache");
        if (CollectionUtils.isEmpty(selectLogIds)) {
            return result;
        }
        DynamicObject[] selectLogs = InvoiceDownTaskHelper.getDownDynamicObject(
                "rim_select_log", selectLogIds, pageSize, "async_deduct_cache");
        this.handle(selectLogs,rc);
        if (selectLogIds.size() >= pageSize) {
            result = 1;
        }
        return result;
    }


    /**
     * 处理
     *
     * @param selectLogs
     */
    public void handle(DynamicObject[] selectLogs,RequestContext rc) {
        // Read before the empty check. Only "1" selects inline execution; any other value uses the
        // thread pool.
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "sync_deduct_thread");
        if (ObjectUtils.isEmpty(selectLogs)) {
            return;
        }
        //对勾选数据根据税号分税号处理
        List<DynamicObject> collection = new ArrayList<>(Arrays.asList(selectLogs));

        //按税号分组
        Map<String, List<DynamicObject>> logGroupMap = collection.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));

        // Logs with an empty tax_no were left out by the grouping above, so they are not processed
        // in this call.
        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());
        String flag = RimConfigUtils.getConfig("rim_deduction", "select_log_city");
        // Unless the switch is exactly "1", every tax number goes to handleCertData and no account
        // lookup is made.
        if(!"1".equals(flag)) {
            //处理金税盘单
            this.handleCertData(taxNos, logGroupMap, rc, isSinglethread);
            return;
        }

        //筛选全电税号
        List<String> rpaTaxNos = new ArrayList<>(8);
        for (String taxNo : taxNos) {
            String dkType = DeductionConstant.getDkType(taxNo);
            if("4".equals(dkType)) {
                rpaTaxNos.add(taxNo);
            }
        }
        //获取全电数据
        Map<String, List<DynamicObject>> rpaLogGroupMap = new HashMap<>(8);
        // Each type "4" tax number is moved out of taxNos and logGroupMap into rpaLogGroupMap, so
        // every group reaches exactly one of the two handlers below.
        if(!CollectionUtils.isEmpty(rpaTaxNos)) {
            taxNos.removeAll(rpaTaxNos);
            for (String rpaTaxNo : rpaTaxNos) {
                rpaLogGroupMap.put(rpaTaxNo,logGroupMap.remove(rpaTaxNo));
            }
        }
        //处理金税盘单
        this.handleCertData(taxNos,logGroupMap,rc,isSinglethread);
        //处理全电数据
        this.handleRpaData(rpaTaxNos,rpaLogGroupMap,rc,isSinglethread);
    }

    /**
     * 处理金税盘数据
     * @param taxNos
     * @param logGroupMap
     * @param rc
     * @param isSinglethread
     */
    private void handleCertData(List<String> taxNos,Map<String, List<DynamicObject>> logGroupMap ,RequestContext rc,String isSinglethread) {

        // taxNos is used only in this emptiness check; the loop walks logGroupMap itself.
        if(CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        //根据税号分
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        int threadPoolResultSize = THREADPOOL_SIZE;
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
            List<DynamicObject> logs = entry.getValue();
            if(CollectionUtils.isEmpty(logs)) {
                continue;
            }
            AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc,logs);
            // With "1", the task runs inline and its exception is logged. One tax number's
            // failure does not stop the rest.
            if("1".equals(isSinglethread)){
                try {
                    task.call();
                } catch (Exception e) {
                    LOGGER.error("异步勾选结果查询失败:" + entry.getKey(), e);
                }
                continue;
            }
            // Each submitted task is added to futureList, and after every submit futureWait
            // receives the running count and the pool size. The final call after the loop passes
            // THREADPOOL_SIZE.
            futureList.add(threadPool.submit(task));
            index++;
            CommonUtils.futureWait(futureList, threadPoolResultSize, index);
        }
        CommonUtils.futureWait(futureList, threadPoolResultSize, THREADPOOL_SIZE);
    }


    /**
     * 根据账号处理
     * @param taxNos 主体
     * @param logGroupMap 主体对应的勾选数据
     * @param isSinglethread 单线程
     */
    private void handleRpaData(List<String> taxNos,Map<String, List<DynamicObject>> logGroupMap ,RequestContext rc,String isSinglethread) {
        if(CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        //全电,查账号
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);

        //所有账号的主体信息
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());
        // These are the tax numbers for which at least one input account came back.
        // handleNotAccount runs and removes the others before the grouping below.
        this.handleNotAccount(haveAccountTaxNos, logGroupMap, rc);

        if(CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }

        // Accounts are grouped by account and city joined together; for example, account "a1" and
        // city "sh" form the key "a1sh". Tax numbers that share one account and city are therefore
        // merged into a single task.
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream()
                .collect(Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));
        int threadPoolResultSize = THREADPOOL_SIZE;
        List<Future<Boolean>> futureList = new ArrayList<>(8);

        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        int index = 0;
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            // The per-key lock, waited for up to 2000 ms, keeps two runs from using the same
            // account at once. If the lock is not obtained, that account's logs are not processed
            // in this call.
            try (DLock dLock = LockUtils.createDLockByMd5("rim.account-"+entryKey,"rpa_account_lock")) {
                if (dLock.tryLock(2000L)) {
                    List<JSONObject> accounts = entry.getValue();
                    List<DynamicObject> selectLogs = new ArrayList<>(8);
                    for (JSONObject account : accounts) {
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(account.getString("taxNo"));
                        if (!CollectionUtils.isEmpty(dynamicObjectList)){
                            selectLogs.addAll(dynamicObjectList);
                        }
                    }
                    AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, selectLogs);
                    if("1".equals(isSinglethread)) {
                        try {
                            task.call();
                        } catch (Exception e) {
                            LOGGER.error("异步勾选结果查询失败:" + entryKey, e);
                        }
                        // This continue still closes the lock through try-with-resources, so in
                        // single-thread mode the lock is held only while the task runs inline. In
                        // pool mode the lock is released when the block ends, after the submit and
                        // the futureWait call.
                        continue;
                    }
                    futureList.add(threadPool.submit(task));
                    index++;
                    CommonUtils.futureWait(futureList, threadPoolResultSize, index);
                }else{
                    LOGGER.info("locked:" +  entryKey);
                }
            }
        }
        CommonUtils.futureWait(futureList, threadPoolResultSize, THREADPOOL_SIZE);
    }

    /**
     * 未配置账号信息的税号数据直接处理
     * @param haveAccountTaxNos 已有账号信息的主体
     * @param logGroupMap
     * @param rc
     */
    private void handleNotAccount(Set<String> haveAccountTaxNos,Map<String, List<DynamicObject>> logGroupMap,RequestContext rc) {

        // A null account set or an empty map leaves logGroupMap unchanged.
        if(haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }

        // Tax numbers without an account always run inline on this thread, whatever the
        // single-thread switch says, and their failures are only logged.
        for (Map.Entry<String, List<DynamicObject>> entry : logGroupMap.entrySet()) {
            String taxNo = entry.getKey();
            if(!haveAccountTaxNos.contains(taxNo)) {
                AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, entry.getValue());
                try {
                    task.call();
                } catch (Exception e) {
                    LOGGER.error("异步勾选结果查询失败:" + taxNo, e);
                }
            }
        }
        // Removing through the key-set iterator shrinks the map in place. handleRpaData then sees
        // only tax numbers that have an account, and it returns if none are left.
        Iterator<String> iterator = logGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            String taxNo = iterator.next();
            if(!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }


}
