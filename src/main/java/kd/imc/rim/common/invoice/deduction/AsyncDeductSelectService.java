/*
 * Writes the results of asynchronous tax bureau batches (selection, unselection and agricultural
 * confirmation) back to the select log, its ledger rows in rim_select_account and the matching
 * rim_invoice rows. queryResult asks the bureau for a batch's result and passes it to
 * handleResult. handleResult matches each ledger row to a returned invoice with findResult and
 * updates the invoice through updateInvoice; fail does the same for a batch rejected outright.
 * Ledger rows and invoices are tied to a log only through batch_no and serial_no.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 税局异步任务（勾选、撤销勾选、农产品处理）的结果：查询处理中的日志，回写日志、台账和发票。
 * 日志勾选类型：1 同步勾选，2 异步勾选，8 农产品处理；抵扣方式为负数时是撤销勾选。
 */
public class AsyncDeductSelectService {

    private AsyncDeductSelectService() {
    }

    /**
     * Loads the log fields that queryResult and handleResult read or write; a log loaded elsewhere
     * must carry at least these fields.
     */
    public static DynamicObject[] getSelectLogObjects(QFilter[] filters) {
        return BusinessDataServiceHelper.load("rim_select_log",
                "id,tax_no,org,batch_no,select_type,deductible_mode,handle_status,total_num,success_num,fail_num,"
                + "tax_period,description,update_time", filters);
    }

    /**
     * 查询一条处理中日志在税局的结果并回写；仍在处理返回false
     */
    public static boolean queryResult(DynamicObject log) {
        String taxNo = log.getString("tax_no");
        // The deduct channel is derived from the tax number, and the org comes from the log.
        DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo),
                log.getLong("org"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", log.getString("batch_no"));
        JSONObject result = service.request("dk_result", param);
        // A failed query stores only the message and time and leaves handle status unchanged, so
        // the log stays processing and is queried again.
        if (!ResultContant.isSuccess(result)) {
            log.set("description", result.getString("description"));
            log.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
            return false;
        }
        return handleResult(log, result.getJSONObject("data"));
    }

    /**
     * 回写税局的处理结果 {status: processing|done|discarded, taxPeriod, invoices: [{invoiceCode, invoiceNo, result, message}]}，
     * 保存日志；仍在处理返回false
     */
    public static boolean handleResult(DynamicObject log, JSONObject data) {
        log.set("update_time", new Date());
        String status = data.getString("status");
        // While the batch is still processing, only update_time changes.
        if ("processing".equals(status)) {
            SaveServiceHelper.save(new DynamicObject[]{log});
            return false;
        }
        String discarded = ResManager.loadKDString("任务已作废", "AsyncDeductSelectService_0", "imc-rim-formplugin");
        // A missing invoices list is treated as empty, so every ledger row ends up failed.
        JSONArray results = data.getJSONArray("invoices") == null ? new JSONArray() : data.getJSONArray("invoices");
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_select_account",
                "id,serial_no,invoice_code,invoice_no,effective_tax_amount,not_deductible_type,handle_status,description",
                new QFilter("batch_no", "=", log.getString("batch_no")).toArray());
        // taxPeriod is a year-month string in yyyyMM form; a blank value leaves the period null.
        Date taxPeriod = StringUtils.isEmpty(data.getString("taxPeriod")) ? null
                : DateUtils.stringToDate(data.getString("taxPeriod"), "yyyyMM");
        int success = 0;
        for (DynamicObject account : accounts) {
            JSONObject result = findResult(results, account);
            // Only a result of 1 counts as success; a missing result or any other value fails the
            // row.
            boolean ok = result != null && "1".equals(result.getString("result"));
            // Uses the bureau's own message when the invoice was returned. Otherwise it uses the
            // discarded-task text for a discarded batch, and the no-result text in all other
            // cases.
            String message = result != null ? result.getString("message") : "discarded".equals(status) ? discarded
                    : ResManager.loadKDString("税局未返回处理结果", "AsyncDeductSelectService_1", "imc-rim-formplugin");
            account.set("handle_status", ok ? "1" : "2");
            account.set("description", message);
            updateInvoice(log, account, ok, taxPeriod);
            success += ok ? 1 : 0;
        }
        SaveServiceHelper.save(accounts);
        log.set("success_num", success);
        log.set("fail_num", accounts.length - success);
        // The log succeeds only when every ledger row did. Example: 3 rows of which 2 have result
        // 1 give success 2, fail 1 and status 2. A batch with no ledger rows gives 0, 0 and status
        // 1.
        log.set("handle_status", accounts.length == success ? "1" : "2");
        log.set("tax_period", taxPeriod);
        // A discarded batch always shows the discarded text; otherwise the bureau's message is
        // used, which may be null.
        log.set("description", "discarded".equals(status) ? discarded : data.getString("message"));
        SaveServiceHelper.save(new DynamicObject[]{log});
        return true;
    }

    /**
     * 税局拒绝整个批次：日志和台账都失败
     */
    public static void fail(DynamicObject log, String message) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_select_account", "id,serial_no,handle_status,description",
                new QFilter("batch_no", "=", log.getString("batch_no")).toArray());
        for (DynamicObject account : accounts) {
            account.set("handle_status", "2");
            account.set("description", message);
            // updateInvoice acts on a failure only for agricultural logs. Selection invoices are
            // therefore left untouched, and agricultural ones go back to 0.
            updateInvoice(log, account, false, null);
        }
        SaveServiceHelper.save(accounts);
        log.set("handle_status", "2");
        log.set("success_num", 0);
        log.set("fail_num", accounts.length);
        log.set("description", message);
        log.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 批次中失败发票的提示，一行一张
     */
    public static String getFailMessage(String batchNo) {
        StringBuilder message = new StringBuilder();
        // Lists only ledger rows with handle status 2.
        for (DynamicObject account : BusinessDataServiceHelper.load("rim_select_account", "invoice_code,invoice_no,description",
                new QFilter[]{new QFilter("batch_no", "=", batchNo), new QFilter("handle_status", "=", "2")})) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "AsyncDeductSelectService_2",
                    "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(account.getString("invoice_code"),
                    account.getString("invoice_no")), account.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
        }
        return message.toString();
    }

    private static JSONObject findResult(JSONArray results, DynamicObject account) {
        for (int i = 0; i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            // The invoice number must match, and the code is compared only when the bureau
            // returned one. The first matching entry wins.
            if (StringUtils.equals(r.getString("invoiceNo"), account.getString("invoice_no"))
                    && (StringUtils.isEmpty(r.getString("invoiceCode"))
                    || r.getString("invoiceCode").equals(account.getString("invoice_code")))) {
                return r;
            }
        }
        return null;
    }

    /**
     * 回写发票：勾选成功置已勾选并记税款所属期、抵扣用途，撤销成功置未勾选；农产品处理成功为已处理，失败退回未处理
     */
    private static void updateInvoice(DynamicObject log, DynamicObject account, boolean ok, Date taxPeriod) {
        String selectType = log.getString("select_type");
        boolean agric = "8".equals(selectType);
        // Selection logs (type 1 or 2) change invoices only on success, while agricultural logs
        // (type 8) change them either way. Any other log type returns here.
        if (!agric && (!ok || !"1".equals(selectType) && !"2".equals(selectType))) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,agric_handle_status,authenticate_flag,"
                + "deduction_purpose,tax_period,effective_tax_amount,not_deductible_type,select_time",
                new QFilter("serial_no", "=", account.getString("serial_no")).toArray());
        String mode = log.getString("deductible_mode");
        for (DynamicObject invoice : invoices) {
            if (agric) {
                invoice.set("agric_handle_status", ok ? "1" : "0");
            } else if (mode != null && mode.startsWith("-")) {
                invoice.set("authenticate_flag", "0");
                invoice.set("tax_period", null);
                invoice.set("select_time", null);
            } else {
                invoice.set("authenticate_flag", "1");
                // Mode 4 gives purpose 2 and mode 3 gives purpose 3; any other mode, including
                // null, gives 1.
                invoice.set("deduction_purpose", "4".equals(mode) ? "2" : "3".equals(mode) ? "3" : "1");
                invoice.set("tax_period", taxPeriod);
                // The effective tax amount and the non-deductible type come from the ledger row.
                invoice.set("effective_tax_amount", account.getBigDecimal("effective_tax_amount"));
                invoice.set("not_deductible_type", account.getString("not_deductible_type"));
                invoice.set("select_time", new Date());
            }
        }
        SaveServiceHelper.save(invoices);
    }
}
