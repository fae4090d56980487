/*
 * Handles recording operations on the selected invoices in the list. The purpose and time
 * maintenance types open rim_recorded_maintain modally, and closedCallBack writes the returned
 * value to every selected invoice. The other types run apply on another thread through ThreadPools
 * and store its result text in CacheHelper under a key tied to the page, while
 * RimProgressOperateService opens the progress window that later shows that text. apply validates
 * each invoice with check and groups the valid ones by buyer tax number, sending one AwsFpyService
 * request per group. It then updates recording status from the per-invoice answers, records each
 * invoice's outcome through SelectAccountService and saves the invoices.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.RimProgressOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票入账（税局）：提交入账、入账更新、撤销入账和更新税局入账按购方税号送税局，后台处理，结果在进度窗口关闭后显示；
 * 维护入账用途、维护入账时间在本地修改所选发票
 */
public class TaxRecordedOperateService extends InvoiceOperateService {

    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "TaxRecordedOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Object[] pks = selectCollection.getPrimaryKeyValues();
        if (!checkInvoiceOrgsPermission(type, pks)) {
            return;
        }
        if (OPERATE_TYPE_RECORDED_PURPOSE.equals(type) || OPERATE_TYPE_RECORDED_TIME.equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_recorded_maintain");
            showParameter.setCaption(getItemName(type));
            // getField gives recorded_purpose for the purpose type and recorded_time for every
            // other type.
            showParameter.setCustomParam("field", getField());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
            plugin.getView().showForm(showParameter);
            return;
        }
        // The page id in the key keeps results of different pages apart, and removing it first
        // stops the progress window from showing a result left by an earlier run.
        String taskKey = "rim_recorded_" + plugin.getView().getPageId();
        CacheHelper.remove(taskKey);
        // Must be set before the progress window opens, because RimProgressOperateService reads
        // the key from this cache entry.
        plugin.getPageCache().put(RIM_PROGRESS_WINDOW, taskKey);
        // The organization id is read on the request thread and handed to the background task as a
        // plain value.
        long orgId = RequestContext.get().getOrgId();
        // apply runs on another thread, so the progress window below opens without waiting. The
        // result text is stored with a timeout argument of 3600.
        ThreadPools.executeOnceIncludeRequestContext("TaxRecorded", () -> CacheHelper.put(taskKey, apply(pks, orgId), 3600));
        new RimProgressOperateService(RIM_PROGRESS_WINDOW, plugin).operate();
    }

    /**
     * 维护入账用途/入账时间：返回值写到所选发票上
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object value = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        // Null return data means the maintenance form was cancelled, so no invoice is changed.
        if (value == null || CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // Only the one field being maintained is loaded, and the same returned value is then
        // written to every invoice.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", getField(), new QFilter[]{
            new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        for (DynamicObject invoice : invoices) {
            invoice.set(getField(), value);
        }
        SaveServiceHelper.save(invoices);
        // Example: three invoices with the purpose type give "已" plus the operation's item name
        // plus "3张发票。".
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已%1$s%2$s张发票。",
                "TaxRecordedOperateService_1", "imc-rim-formplugin"), getItemName(type), invoices.length));
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    private String getTitle() {
        // Only RECORDED_ETAX_CALLBACK has its own title. Every other type uses its item name.
        return RECORDED_ETAX_CALLBACK.equals(type)
                ? ResManager.loadKDString("更新税局入账", "TaxRecordedOperateService_9", "imc-rim-formplugin") : getItemName(type);
    }

    private String getField() {
        return OPERATE_TYPE_RECORDED_PURPOSE.equals(type) ? "recorded_purpose" : "recorded_time";
    }

    /**
     * 校验发票后按购方税号送税局，按税局结果更新入账状态；返回处理结果
     */
    private String apply(Object[] pks, long orgId) {
        // Loads exactly the fields that check, body and account read, plus the status and
        // recording fields that are written back.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,invoice_type,invoice_code,invoice_no,"
                + "invoice_date,buyer_tax_no,tax_recorded_status,recorded_purpose,recorded_time", new QFilter[]{new QFilter("id", "in", pks)});
        StringBuilder message = new StringBuilder();
        // LinkedHashMap sends the tax-number groups in the order their first invoices were loaded.
        Map<String, List<DynamicObject>> taxNoInvoices = new LinkedHashMap<>(8);
        for (DynamicObject invoice : invoices) {
            String error = check(invoice);
            if (error == null) {
                taxNoInvoices.computeIfAbsent(invoice.getString("buyer_tax_no"), k -> new ArrayList<>()).add(invoice);
            } else {
                // Rejected invoices are not sent. They appear only in the message and count as
                // failures through the total-minus-success formula.
                message.append(codeGroup(invoice)).append(error).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        int success = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : taxNoInvoices.entrySet()) {
            JSONObject result = AwsFpyService.newInstance().postAppJson(
                    RECORDED_ETAX_CALLBACK.equals(type) ? "tax_recorded_query" : "tax_recorded", orgId, body(entry));
            Map<String, JSONObject> answers = new HashMap<>(entry.getValue().size());
            // A null result or a missing data array leaves answers empty, so every invoice in the
            // group fails.
            JSONArray data = result == null ? null : result.getJSONArray("data");
            for (int i = 0; data != null && i < data.size(); i++) {
                // Answers are keyed by invoice number only, so two invoices in one group with the
                // same number share the later answer.
                answers.put(data.getJSONObject(i).getString("invoiceNo"), data.getJSONObject(i));
            }
            List<JSONObject> accounts = new ArrayList<>(entry.getValue().size());
            for (DynamicObject invoice : entry.getValue()) {
                JSONObject answer = answers.get(invoice.getString("invoice_no"));
                JSONObject account = account(invoice);
                accounts.add(account);
                // Success needs all three: a successful overall result, an answer for this invoice
                // number, and errcode "0000" in that answer.
                if (!ResultContant.isSuccess(result) || answer == null || !"0000".equals(answer.getString("errcode"))) {
                    // The reason shown is the answer's description, or else the overall result's
                    // description, or else a fixed text when no result came back.
                    String error = answer != null ? answer.getString("description") : result != null
                            ? result.getString("description") : ResManager.loadKDString("税局服务调用失败。",
                            "TaxRecordedOperateService_8", "imc-rim-formplugin");
                    message.append(codeGroup(invoice)).append(error).append(ViewUtil.LINE_SEPARATOR);
                    // Account records use handleStatus "2" for a failure and "1" for a success.
                    // Failed invoices keep their recording status.
                    account.put("handleStatus", "2");
                    account.put("description", error);
                    continue;
                }
                account.put("handleStatus", "1");
                account.put("description", getTitle());
                invoice.set("tax_recorded_status", answer.getString("status"));
                if (RECORDED_ETAX_CALLBACK.equals(type)) {
                    invoice.set("recorded_purpose", answer.getString("purpose"));
                    // For the query type, purpose and time are taken from the tax service,
                    // replacing the local values.
                    invoice.set("recorded_time", answer.getDate("recordedTime"));
                }
                success++;
            }
            // One batch is saved per tax number, including failed invoices, even when no invoice
            // in the group succeeded.
            SelectAccountService.saveSelectAccounts(UUID.getBatchNoByTaxNo(entry.getKey()), entry.getKey(), accounts);
        }
        // Saves every loaded invoice, including rejected and failed ones that were not changed.
        SaveServiceHelper.save(invoices);
        // Example: 5 loaded invoices with 3 successes give a summary of 5 total, 3 successful and
        // 2 failed, followed by the per-invoice lines.
        return String.format(ResManager.loadKDString("%1$s：共%2$s张发票，成功%3$s张，失败%4$s张。", "TaxRecordedOperateService_2",
                "imc-rim-formplugin"), getTitle(), invoices.length, success, invoices.length - success)
                + ViewUtil.LINE_SEPARATOR + message;
    }

    /**
     * 不能送税局的原因，可以送时为null
     */
    private String check(DynamicObject invoice) {
        // Rules apply in order and the first hit wins. An empty buyer tax number blocks every
        // type. Commit rejects status "1". Commit and update need both purpose and time. Update
        // and revoke need status "1". Revoke and the query type need only the buyer tax number.
        String status = invoice.getString("tax_recorded_status");
        if (StringUtils.isEmpty(invoice.getString("buyer_tax_no"))) {
            return ResManager.loadKDString("购方税号为空。", "TaxRecordedOperateService_3", "imc-rim-formplugin");
        }
        if (OPERATE_TYPE_RECORDED_COMMIT.equals(type) && "1".equals(status)) {
            return ResManager.loadKDString("已入账，请使用入账更新。", "TaxRecordedOperateService_4", "imc-rim-formplugin");
        }
        if (OPERATE_TYPE_RECORDED_COMMIT.equals(type) || OPERATE_TYPE_RECORDED_UPDATE.equals(type)) {
            if (StringUtils.isEmpty(invoice.getString("recorded_purpose")) || invoice.getDate("recorded_time") == null) {
                return ResManager.loadKDString("请先维护入账用途和入账时间。", "TaxRecordedOperateService_5", "imc-rim-formplugin");
            }
        }
        if ((OPERATE_TYPE_RECORDED_UPDATE.equals(type) || OPERATE_TYPE_RECORDED_REVOKE.equals(type)) && !"1".equals(status)) {
            return ResManager.loadKDString("未入账，不能更新或撤销入账。", "TaxRecordedOperateService_6", "imc-rim-formplugin");
        }
        return null;
    }

    private JSONObject body(Map.Entry<String, List<DynamicObject>> entry) {
        JSONObject body = new JSONObject();
        body.put("taxNo", entry.getKey());
        // The raw operation type tells the tax service which recording action to perform.
        body.put("operateType", type);
        JSONArray invoices = new JSONArray();
        for (DynamicObject invoice : entry.getValue()) {
            JSONObject json = new JSONObject();
            json.put("invoiceCode", invoice.getString("invoice_code"));
            json.put("invoiceNo", invoice.getString("invoice_no"));
            json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
            json.put("purpose", invoice.getString("recorded_purpose"));
            json.put("recordedTime", DateUtils.format(invoice.getDate("recorded_time")));
            invoices.add(json);
        }
        body.put("invoices", invoices);
        return body;
    }

    /**
     * 税局处理记录（rim_select_account）的发票信息
     */
    private static JSONObject account(DynamicObject invoice) {
        JSONObject account = new JSONObject();
        account.put("serialNo", invoice.getString("serial_no"));
        // Read as a long, unlike the string fields around it.
        account.put("invoiceType", invoice.getLong("invoice_type"));
        account.put("invoiceCode", invoice.getString("invoice_code"));
        account.put("invoiceNo", invoice.getString("invoice_no"));
        return account;
    }

    private static String codeGroup(DynamicObject invoice) {
        return String.format(ResManager.loadKDString("发票%1$s：", "TaxRecordedOperateService_7", "imc-rim-formplugin"),
                CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no")));
    }
}
