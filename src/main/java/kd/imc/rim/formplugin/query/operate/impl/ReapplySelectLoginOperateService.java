/*
 * After login, asks the tax service to re-accept the failed invoices of the selected selection
 * batches, then returns the local records to processing. Batch numbers from the configuration's
 * "data" rows are sent through reapply with kind "1". For each accepted batch, its rim_select_log
 * rows get handle_status "3" and a new update_time. Its rim_select_account rows with handle_status
 * "2" are also set to "3". reapply is shared with ReapplyDownLoginOperateService and turns a
 * failed request into one failure entry per number.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后重试失败的勾选批次：税局重新受理批次中失败的发票，日志和失败的台账回到处理中，结果由异步结果查询回写
 */
public class ReapplySelectLoginOperateService extends DeductionLoginOperateService {

    public ReapplySelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray rows = configObj.getJSONArray("data");
        if (failMsg != null) {
            // A failed login counts every row as a failure, and no request is sent.
            setCacheTip(taxNo, failMsg, rows, 0);
            return;
        }
        List<String> batchNos = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            batchNos.add(rows.getJSONObject(i).getString("batch_no"));
        }
        JSONArray results = reapply(dkType, taxNo, "1", batchNos);
        // Counts come from the returned results, so a batch number missing from a successful
        // response adds neither a success nor a failure.
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            String batchNo = result.getString("batchNo");
            if (!"1".equals(result.getString("result"))) {
                addResult(0, 1, String.format(ResManager.loadKDString("批次号：%1$s，%2$s", "ReapplySelectLoginOperateService_0",
                        "imc-rim-formplugin"), batchNo, result.getString("message")) + ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // Each accepted batch loads and saves its own logs and accounts before the next batch
            // is handled.
            DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log", "id,handle_status,update_time",
                    new QFilter("batch_no", "=", batchNo).toArray());
            for (DynamicObject log : logs) {
                log.set("handle_status", "3");
                log.set("update_time", new Date());
            }
            SaveServiceHelper.save(logs);
            // Only the accounts with handle_status "2" in this batch are reset. Accounts in any
            // other state keep their status.
            DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_select_account", "id,handle_status",
                    new QFilter[]{new QFilter("batch_no", "=", batchNo), new QFilter("handle_status", "=", "2")});
            for (DynamicObject account : accounts) {
                account.set("handle_status", "3");
            }
            SaveServiceHelper.save(accounts);
            // One success per accepted batch, however many logs and accounts it updated.
            addResult(1, 0, "");
        }
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 请税局重新受理任务（类型 1 勾选批次，2 下载任务），返回每个批次号的结果 {batchNo, result, message}
     */
    static JSONArray reapply(String dkType, String taxNo, String kind, List<String> nos) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("type", kind);
        param.put("batchNos", nos);
        JSONObject result = DeductServiceFactory.newInstanceForDeduct(dkType, 0L).request("dk_task_reapply", param);
        // On success, the data array is returned exactly as the service sent it.
        if (ResultContant.isSuccess(result)) {
            return result.getJSONArray("data");
        }
        // Example: numbers ["A","B"] with a failed request described as "d" give
        // [{batchNo:A,result:"0",message:d},{batchNo:B,result:"0",message:d}].
        JSONArray failed = new JSONArray();
        for (Object no : nos) {
            JSONObject r = new JSONObject();
            r.put("batchNo", no);
            r.put("result", "0");
            r.put("message", result.getString("description"));
            failed.add(r);
        }
        return failed;
    }
}
