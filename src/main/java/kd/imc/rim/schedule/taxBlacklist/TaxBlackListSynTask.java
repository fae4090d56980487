package kd.imc.rim.schedule.taxBlacklist;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.service.TaxBlacklistSynService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Scheduled task that syncs the tax blacklist, guarded by a distributed lock so that only one run
 * syncs at a time. It reads the "updatetime" setting: an empty value stops the run, and "init"
 * asks for a full sync. Any other value starts an incremental sync from that date up to today,
 * unless it already equals today's date. In unit-test mode the start date is replaced with
 * yesterday.
 */
public class TaxBlackListSynTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TaxBlackListSynTask.class);

    private static final String INIT = "init";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("同步税务黑名单列表定时任务执行开始... ");
        long start = System.currentTimeMillis();
        DLock lock = DLock.create("TaxBlackListSynTask", "TaxBlackListSynTask.lock");
        // The lock is released in finally on every path inside try, including the early returns.
        // Those returns skip the elapsed-time log, which is written only when the incremental path
        // completes.
        if (lock.tryLock()) {
            try {
                boolean isUnitTest = RimConfigUtils.isUnitTest();
                String updatetime = ImcConfigUtil.getValue("rim_syn_taxblacklist", "updatetime");
                if (StringUtils.isEmpty(updatetime)) {
                    return;
                }
                if (isUnitTest) {
                    // The test override only applies once a non-empty setting exists, and it
                    // replaces even "init", so a test run always does an incremental sync from
                    // yesterday to today.
                    Date startDate = DateUtils.addDay(new Date(), -1);
                    updatetime = DateUtils.format(startDate);
                }
                Map<String, Object> params = new HashMap<>(2);
                TaxBlacklistSynService taxBlacklistSynService = new TaxBlacklistSynService();
                if (INIT.equals(updatetime)) {
                    params.put("syncFlag", "FULL");
                    taxBlacklistSynService.startSyn(params);
                    return;
                }
                String now = DateUtils.format(new Date());
                // Plain string equality on formatted dates: the skip applies only when the stored
                // value uses the same DateUtils.format pattern as now.
                if (now.equals(updatetime)) {
                    return;
                }
                params.put("syncFlag", "INCR");
                params.put("syncStartDate", updatetime);
                // 结束日期默认当天
                params.put("syncEndDate", now);
                taxBlacklistSynService.startSyn(params);
            } finally {
                lock.unlock();
            }
            long end = System.currentTimeMillis();
            LOGGER.info("同步税务黑名单列表定时任务执行结束,耗时：" + (end - start));
        } else {
            LOGGER.info("同步税务黑名单列表定时任务执行unlock结束 ");

        }
    }
}
