/*
 * Scheduled job that starts three-way bill matching one supplier at a time. Under a cluster lock
 * it first checks the stop_apply switch in the rim_bill_match config. It then reads the supplier
 * of every rim_instock_bill row with match_status "1" and hands each distinct supplier id to one
 * shared BillMatchReStartTask, together with a log parameter object.
 */
package kd.imc.rim.schedule.billmatch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 三单匹配申请匹配自动任务
 *
 */
public class BillMatchApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BillMatchApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("三单匹配自动任务执行开始... ");
        // tryLock does not wait, so if another run holds this lock the job only logs and ends.
        // Try-with-resources releases the lock on every return path.
        try (DLock lock = DLock.create("BillMatchApplyTask", "BillMatchApplyTask")) {
            if (lock.tryLock()) {
                String stopApply = ImcConfigUtil.getValue("rim_bill_match", "stop_apply");
                // Only the value "1" stops the run before any query; any other value, including
                // none, lets it continue.
                if (StringUtils.equals(stopApply, "1")) {
                    LOGGER.info("三单匹配申请匹配已开启强制停止开关，自动任务结束...");
                    return;
                }
                QFilter qFilter = new QFilter("match_status", "=", "1");
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_instock_bill", "supplier", qFilter.toArray());
                if (CollectionUtils.isEmpty(collection)) {
                    LOGGER.info("没有未匹配的入库单数据，自动任务结束...");
                    return;
                }
                BillMatchBizService billMatchBizService = new BillMatchBizService();
                // Ids of 0 or below are dropped and duplicates removed, so many in-stock bills of
                // one supplier trigger one match call. For example, suppliers 5, 5, 0, 7 give [5,
                // 7].
                List<Long> supplierIdList = collection.stream().map(o -> DynamicObjectUtil.getDynamicObjectLongValue(o.get("supplier")))
                        .filter(t -> t > 0L).distinct().collect(Collectors.toList());
                //日志参数
                JSONObject logParam = new JSONObject();
                // The same object, with newSchedule set to "1", is passed to every starMatch call
                // in the loop below.
                logParam.put("newSchedule","1");

                //逐个供应商发起匹配
                BillMatchReStartTask billMatchReStartTask = new BillMatchReStartTask(RequestContext.get(),null, Boolean.FALSE,null);
                for (Long id : supplierIdList) {
                    billMatchReStartTask.starMatch(billMatchBizService, id,logParam);
                }
            } else {
                LOGGER.info("BillMatchApplyTask-Lock");
            }
        }
    }
}
