/*
 * After login, fetches the asynchronous result of each selected selection-log row through
 * AsyncDeductSelectService and tallies the outcomes. Each log ends in one of four cases. A login
 * failure counts it as a failure. If queryResult returns false, a still-processing line is added
 * with no count. A handle_status of "1" counts as a success. Any other status counts as a failure,
 * with the log's description followed by the batch's failure details from getFailMessage. The list
 * is refreshed at the end.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录后取税局用票操作日志的异步处理结果：处理完成的按成功、失败计，仍在处理的只给提示
 */
public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {

    public GetAsyncResultLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray rows = configObj.getJSONArray("data");
        Object[] ids = rows.stream().map(r -> ((JSONObject) r).get("id")).toArray();
        DynamicObject[] logs = AsyncDeductSelectService.getSelectLogObjects(new QFilter("id", "in", ids).toArray());
        String format = ResManager.loadKDString("批次号：%1$s，%2$s", "GetAsyncResultLoginOperateService_0", "imc-rim-formplugin");
        for (DynamicObject log : logs) {
            String batchNo = log.getString("batch_no");
            if (failMsg != null) {
                addResult(0, 1, String.format(format, batchNo, failMsg) + ViewUtil.LINE_SEPARATOR);
            } else if (!AsyncDeductSelectService.queryResult(log)) {
                // Adds zero to both counters, so a batch still being processed is listed in the
                // message but counted as neither success nor failure.
                addResult(0, 0, String.format(format, batchNo, ResManager.loadKDString("税局处理中。",
                        "GetAsyncResultLoginOperateService_1", "imc-rim-formplugin")) + ViewUtil.LINE_SEPARATOR);
            } else if ("1".equals(log.getString("handle_status"))) {
                addResult(1, 0, "");
            } else {
                // A null description becomes an empty string before the batch-level failure text
                // is appended.
                addResult(0, 1, String.format(format, batchNo, StringUtils.defaultString(log.getString("description"))) + ViewUtil.LINE_SEPARATOR
                        + AsyncDeductSelectService.getFailMessage(batchNo));
            }
        }
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }
}
