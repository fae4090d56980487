/*
 * Applies a parsed tax-bureau deduction or non-deduction list to the invoice pool on a background
 * thread. Parsed rows are taken from the parse helper by batch number. Each row is matched to an
 * invoice by code, number and organisation. Matched invoices are marked selected with purpose,
 * reason, period and select time, then saved one at a time. Unmatched rows are left out of the
 * success count and described in the message. One import-log record with total, success count and
 * messages is saved at the end.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 税局抵扣/不抵扣清单的后台引入：按解析结果更新发票池中发票的勾选状态、抵扣用途、税款所属期，
 * 结果写入发票引入结果（rim_import_log）
 */
public class DealInputTableTaskNew implements Runnable {

    private final RequestContext ctx;

    private final String batchNo;

    private final String excelType;

    private final JSONObject fileParam;

    public DealInputTableTaskNew(RequestContext ctx, String batchNo, String excelType, JSONObject fileParam) {
        this.ctx = ctx;
        this.batchNo = batchNo;
        this.excelType = excelType;
        this.fileParam = fileParam;
    }

    @Override
    public void run() {
        // A copy of the caller's context is bound so this thread's loads and saves run under that
        // user and organisation.
        RequestContext.copyAndSet(ctx);
        JSONArray invoices = TaxInvoiceParseHelper.takeParsedInvoices(batchNo);
        String taxPeriod = fileParam.getString("taxPeriod");
        int success = 0;
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject row = invoices.getJSONObject(i);
            // A null code is replaced by an empty string so the equality filter compares against a
            // value instead of null.
            String invoiceCode = row.getString("invoiceCode") == null ? "" : row.getString("invoiceCode");
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,authenticate_flag,deduction_purpose,"
                    + "not_deductible_type,effective_tax_amount,tax_period,select_time", new QFilter[]{
                    new QFilter("invoice_code", "=", invoiceCode), new QFilter("invoice_no", "=", row.getString("invoiceNo")),
                    new QFilter("org", "=", fileParam.getLong("orgId"))});
            // An unmatched row adds one message line naming its rowNo and invoice number and is
            // skipped. The total minus the success count therefore equals the number of unmatched
            // rows.
            if (invoice == null) {
                message.append(String.format(ResManager.loadKDString("第%1$s行发票%2$s不在发票池中。", "DealInputTableTaskNew_0",
                        "imc-rim-common"), row.get("rowNo"), row.getString("invoiceNo"))).append('\n');
                continue;
            }
            invoice.set("authenticate_flag", "1");
            // Purpose is 2 only for the non-deduction list type and 1 for any other excelType.
            invoice.set("deduction_purpose", TaxExcelImportConstant.IMPORT_UNDEDUCT_EXCEL.equals(excelType) ? "2" : "1");
            invoice.set("not_deductible_type", row.getString("notDeductibleType"));
            // The effective tax amount is overwritten only when the row carries one, so a blank
            // cell keeps the stored value.
            if (row.getBigDecimal("effectiveTaxAmount") != null) {
                invoice.set("effective_tax_amount", row.getBigDecimal("effectiveTaxAmount"));
            }
            // A taxPeriod in the file parameters overrides each row's own period. If neither is
            // present, the invoice keeps its existing period. The value is parsed with pattern
            // yyyyMM, e.g. 202403.
            String period = StringUtils.isEmpty(taxPeriod) ? row.getString("taxPeriod") : taxPeriod;
            if (StringUtils.isNotEmpty(period)) {
                invoice.set("tax_period", DateUtils.stringToDate(period, "yyyyMM"));
            }
            invoice.set("select_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            success++;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_import_log");
        log.set("entity", "rim_invoice");
        log.set("file_name", fileParam.getString("fileName"));
        log.set("creator", ctx.getCurrUserId());
        log.set("create_time", new Date());
        // Status 2 is written regardless of how many rows matched; the per-row problems appear
        // only in message.
        log.set("status", "2");
        log.set("total", invoices.size());
        log.set("success", success);
        log.set("message", message.toString());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
