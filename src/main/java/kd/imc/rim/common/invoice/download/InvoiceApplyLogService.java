/*
 * Applies for downloads in two steps. saveInitApplyLog saves one rim_down_log row for each date
 * range and queues the rows in this instance. executeApply then sends each queued row to its tax
 * number's download channel and saves the outcome. The queue is instance state, so both calls must
 * go to the same object, with saveInitApplyLog first. Rows that are saved but never applied stay
 * at status 1.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 下载申请日志：先按月写入申请中（1）的下载日志，再统一向下载通道申请；受理后记下任务号、状态为已受理（5），
 * 由下载定时任务下载，申请失败为下载失败（4）
 */
public class InvoiceApplyLogService {

    /**
     * Holds logs that are saved but not yet applied; saveInitApplyLog fills it and executeApply
     * empties it.
     */
    private final List<DynamicObject> applyLogs = new ArrayList<>(8);

    /**
     * 每个月份区间（startDate、endDate）写一条初始化下载日志
     */
    public void saveInitApplyLog(Long orgId, String taxNo, String outputDownload, String invoiceTypes, List<Map<String, Date>> initDateList) {
        List<DynamicObject> logs = new ArrayList<>(initDateList.size());
        for (Map<String, Date> range : initDateList) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            log.set("org", orgId);
            log.set("tax_no", taxNo);
            log.set("inout", outputDownload);
            log.set("aws_invoice_type", invoiceTypes);
            log.set("start_date", range.get("startDate"));
            log.set("end_date", range.get("endDate"));
            // getBatchNoByTaxNo is called once for each range, so each log gets its own batch
            // number call.
            log.set("batch_no", UUID.getBatchNoByTaxNo(taxNo));
            log.set("gov_status", "1");
            log.set("createtime", new Date());
            logs.add(log);
        }
        // The logs are saved before any channel call, so the status-1 rows stay recorded even if
        // applying them later fails.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        applyLogs.addAll(logs);
    }

    /**
     * 提交全部待申请的日志
     */
    public void executeApply() {
        // Logs are sent one call at a time; a failed result on one log does not stop the rest.
        for (DynamicObject log : applyLogs) {
            String taxNo = log.getString("tax_no");
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("inout", log.getString("inout"));
            param.put("invoiceType", log.getString("aws_invoice_type"));
            param.put("startDate", DateUtils.format(log.getDate("start_date")));
            param.put("endDate", DateUtils.format(log.getDate("end_date")));
            // The channel is looked up for each log from its own tax number and is called with the
            // log's org id.
            JSONObject result = new DeductService(DeductionConstant.getDownDkType(taxNo),
                    DynamicObjectUtil.getDynamicObjectLongValue(log.get("org"))).request("dk_down_apply", param);
            if (ResultContant.isSuccess(result)) {
                // The taskNo returned in data is kept on the log; the download task later sends it
                // back to fetch the invoices.
                log.set("taskno", result.getJSONObject("data").getString("taskNo"));
                log.set("gov_status", "5");
                log.set("description", ResManager.loadKDString("下载申请已受理", "InvoiceApplyLogService_0", "imc-rim-common"));
            } else {
                log.set("gov_status", "4");
                log.set("description", result.getString("description"));
            }
            log.set("modifytime", new Date());
        }
        // All logs are saved in one batch after the loop. The queue is then cleared, so a second
        // executeApply sends nothing.
        SaveServiceHelper.save(applyLogs.toArray(new DynamicObject[0]));
        applyLogs.clear();
    }
}
