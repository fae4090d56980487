/*
 * For each logged-in tax number, submits its invoices for selection to the deduction channel
 * identified by dkType. afterLoginDoOperation groups the invoices by the deductible mode each one
 * needs and splits each group with the channel service from DeductServiceFactory. Each chunk then
 * runs a BatchSelectTask in the current thread and adds that task's counts to the shared result.
 * The batch numbers returned by the tasks are appended to page cache batchNolist.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.deduction.BatchSelectTask;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后提交勾选：每个税号的发票按勾选操作（isselect 1 勾选、0 撤销，否则按请求的抵扣方式）和通道的拆分规则分批提交，
 * 异步批次号记到页面缓存 batchNolist
 */
public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> showResult) {
        super(type, currentOrgId, plugin, showResult);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray invoices = configObj.getJSONArray("invoices");
        if (failMsg != null) {
            // A failed login counts every invoice of this tax number as a failure with the login
            // message, and nothing is submitted.
            setCacheTip(taxNo, invoices, failMsg);
            return;
        }
        String mode = configObj.getString("deductibleMode");
        // absMode drops every "-", so the configured modes "-1" and "1" both give "1".
        String absMode = mode == null ? null : mode.replace("-", "");
        Map<String, List<JSONObject>> byMode = new LinkedHashMap<>();
        for (JSONObject invoice : invoices.toJavaList(JSONObject.class)) {
            String isselect = invoice.getString("isselect");
            // Example with mode "-1": isselect "1" maps to "1", isselect "0" maps to "-1", and any
            // other value keeps "-1" as configured.
            String m = "1".equals(isselect) ? absMode : "0".equals(isselect) ? "-" + absMode : mode;
            // LinkedHashMap keeps the groups in first-seen order, so chunks are submitted in the
            // order their modes first appear.
            byMode.computeIfAbsent(m, k -> new java.util.ArrayList<>()).add(invoice);
        }
        // Batch numbers already cached from earlier tax numbers are kept and added to.
        JSONArray batchNos = StringUtils.isEmpty(plugin.getPageCache().get("batchNolist")) ? new JSONArray()
                : JSON.parseArray(plugin.getPageCache().get("batchNolist"));
        for (Map.Entry<String, List<JSONObject>> entry : byMode.entrySet()) {
            for (List<JSONObject> chunk : DeductServiceFactory.newInstanceForDeductSelect(dkType)
                    .splitSelectInvoices(entry.getValue(), DeductionUtils.getNotDateSplit(dkType, taxNo))) {
                JSONObject param = new JSONObject();
                // Each chunk's parameters copy every configured key, then override the mode and
                // the invoice list with this chunk's values.
                param.putAll(configObj);
                param.put("deductibleMode", entry.getKey());
                param.put("invoices", chunk);
                JSONObject result = new BatchSelectTask(param, taxNo, RequestContext.get(),
                        plugin.getPageCache().get("deduct_title"), "1").call();
                addResult(result.getIntValue("successNum"), result.getIntValue("failNum"), result.getString("message"));
                if (result.getJSONArray("batchNolist") != null) {
                    batchNos.addAll(result.getJSONArray("batchNolist"));
                }
            }
        }
        // Written once, after every chunk of every mode has run.
        plugin.getPageCache().put("batchNolist", batchNos.toJSONString());
    }
}
