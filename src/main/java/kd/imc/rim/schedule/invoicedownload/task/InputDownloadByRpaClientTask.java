/*
 * Runs the scheduled download of input invoices through the RPA client. It holds a cluster-wide
 * lock, loads pending download logs and groups them by tax number. Tax numbers without an input
 * account get a description on their logs and are dropped. The remaining accounts are grouped by
 * account plus city, and each group becomes one InvoiceDownServiceTask, run inline or on a fixed
 * pool. Tax numbers that fail collect in a shared set, and a second pass retries only their logs
 * with a separate per-tax-number limit.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 进项RPA发票下载定时任务
 *
 */
public class InputDownloadByRpaClientTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownloadByRpaClientTask.class);
    private static final String CONFIG_KEY = "rpa_inoutput_down_size";

    /**
     * Read once when the class loads, with 6 as the fallback, and the pool is built from it, so a
     * later config change does not resize the pool of a running node.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(6, "rim_sch", "rpa_inoutput_down_pool_size");
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputDownloadByRpaClientTask", THREADPOOL_SIZE);

    static {
        LOGGER.info("下载rpa发票初始化线程池:{}", THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("下载RPA进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // tryLock does not wait, so a run that overlaps one already holding the lock logs and
        // returns instead of queueing behind it.
        try (DLock lock = DLock.create("InputDownloadByRpaClientTask", "InputDownloadByRpaClientTask")) {
            if (lock.tryLock()) {
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_rpa_cache");
                // 900 is the fallback when the config key is absent.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] downLogDynamicObject = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log", downLogIds, pageSize, "invoice_full_down_rpa_cache");
                downInvoice(requestContext, downLogDynamicObject);
            } else {
                LOGGER.info("InputDownloadByRpaClientTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载RPA进项发票数据定时任务执行结束,耗时：" + (end - start));
    }

    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject) {

        // Returns before delayedExecute, so an empty run does no further work.
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }

        InvoiceDownTaskHelper.delayedExecute();

        // Logs with an empty tax_no are dropped by the filter and are not downloaded in this run.
        List<DynamicObject> downLogList = new ArrayList(Arrays.asList(downLogDynamicObject));
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));

        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());
        //查询所有存在税号
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);

        // Must be built before handleNotAccount, which removes from logGroupMap every tax number
        // missing from this set.
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());

        //未查询到账号信息的任务释放 更新描述
        handleNotAccount(haveAccountTaxNos, logGroupMap);

        //如果已均未查询到账号信息，直接退出
        if (CollectionUtils.isEmpty(logGroupMap)) {
            // Reached when every tax number lacked an account, so no account group is built and
            // nothing is downloaded.
            return;
        }

        //按 账号 + 城市分组
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream()
                .collect(Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));

        // The first pass allows 10 per tax number by default. isSinglethread equal to "1" selects
        // inline execution in handleDown.
        int downMaxNum = InvoiceDownloadConstant.getPageSizeFromConfig(10, "taxno_down_max_size");
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "rpa_down_singlethread");
        // Collects failed tax numbers from both passes; it is never cleared between them.
        Set<String> failTaxNos = new CopyOnWriteArraySet<>();

        handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum, isSinglethread, failTaxNos);

        if (!failTaxNos.isEmpty()) {
            // The failed tax numbers are kept and the others are removed, so the retry only finds
            // logs of failed tax numbers. For example, if A fails and B succeeds, only A's logs
            // are handed out again. accountGroupMap is left unchanged.
            Iterator<String> iterator = logGroupMap.keySet().iterator();
            while (iterator.hasNext()) {
                String taxNo = iterator.next();
                if (!failTaxNos.contains(taxNo)) {
                    iterator.remove();
                }
            }
            // The retry uses its own limit, with 2 as the fallback.
            int downMaxNum2 = InvoiceDownloadConstant.getPageSizeFromConfig(2, "taxno_down_max_size2");
            handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum2, isSinglethread, failTaxNos);
        }
    }


    /**
     * Works through each account-plus-city group under a lock keyed by the MD5 of the group key,
     * waiting at most 2000 ms. A group whose lock is busy is logged and skipped for this pass. The
     * logs of every tax number in the group are merged into one task.
     */
    private void handleDown(RequestContext requestContext, Map<String, List<DynamicObject>> logGroupMap, Map<String, List<JSONObject>> accountGroupMap, int downMaxNum, String isSinglethread, Set<String> failTaxNos) {

        List<Future<String>> futureList = new ArrayList<>(8);
        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        int index = 0;
        List<String> taxNos = new ArrayList<>(8);
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            try (DLock dLock = LockUtils.createDLockByMd5("rim.account-" + entryKey, "rpa_account_lock")) {
                if (dLock.tryLock(2000L)) {
                    List<JSONObject> accounts = entry.getValue();
                    List<DynamicObject> downLogs = new ArrayList<>(8);
                    // The list is reused across groups. Clearing it here means a failure in
                    // single-thread mode marks only the current group's tax numbers.
                    taxNos.clear();
                    for (JSONObject account : accounts) {
                        String taxNo = account.getString("taxNo");
                        taxNos.add(taxNo);
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(taxNo);
                        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                            downLogs.addAll(dynamicObjectList);
                        }
                    }
                    InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, downLogs, downMaxNum);
                    // Single-thread mode runs the task in the calling thread. A non-empty return
                    // string or an exception marks the whole group as failed.
                    if ("1".equals(isSinglethread)) {
                        try {
                            String rtn = task.call();
                            if (StringUtils.isNotEmpty(rtn)) {
                                addFailTaxNo(taxNos, failTaxNos);
                            }
                        } catch (Exception e) {
                            LOGGER.error("下载rpa发票失败:" + entryKey, e);
                            addFailTaxNo(taxNos, failTaxNos);
                        }
                    } else {
                        // try-with-resources releases the group lock at the end of this iteration,
                        // while the submitted task may still be running on the pool.
                        futureList.add(threadPool.submit(task));
                        index++;
                        // futureWait returns the failed tax numbers of the tasks it waited for.
                        List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                        if (!CollectionUtils.isEmpty(rtnList)) {
                            addFailTaxNo(rtnList, failTaxNos);
                        }
                    }
                } else {
                    LOGGER.info("locked:" + entryKey);
                }
            }
        }
        // Called once more after the loop, with THREADPOOL_SIZE in place of index. Its failed tax
        // numbers join the set in the same way as inside the loop.
        List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        if (!CollectionUtils.isEmpty(rtnList)) {
            addFailTaxNo(rtnList, failTaxNos);
        }
    }

    /**
     * Writes the missing-account description on every log of each unmatched tax number, then
     * removes those tax numbers. Removal uses a separate iterator pass because changing the map
     * while looping over its entrySet would fail. A null account set returns without removing
     * anything.
     */
    private void handleNotAccount(Set<String> haveAccountTaxNos, Map<String, List<DynamicObject>> logGroupMap) {
        if (haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : logGroupMap.entrySet()) {
            String taxNo = entry.getKey();
            if (!haveAccountTaxNos.contains(taxNo)) {
                InvoiceDownHelper.updateDescription(entry.getValue(),
                        String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "InputDownloadByRpaClientTask_0", "imc-rim-formplugin", new Object[0]),
                                taxNo));
            }
        }
        Iterator<String> iterator = logGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            String taxNo = iterator.next();
            if (!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }

    /**
     * Handles a null or empty list by returning without adding anything.
     */
    private void addFailTaxNo(List<String> resultList, Set<String> failTaxNos) {
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        for (String result : resultList) {
            addFailTaxNo(result, failTaxNos);
        }
    }

    /**
     * Null and empty strings are ignored, so an empty result never counts as a failed tax number.
     */
    private void addFailTaxNo(String result, Set<String> failTaxNos) {
        if (failTaxNos == null || StringUtils.isEmpty(result)) {
            return;
        }
        failTaxNos.add(result);
    }
}
