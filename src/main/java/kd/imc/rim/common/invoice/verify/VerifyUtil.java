/*
 * Checks stored invoices, given by id, and returns one JSON entry for each invoice found. For each
 * rim_invoice row, in id order, it compares the buyer name with the name of the org in
 * postData.orgId, requires check_status "1", and looks for an expense relation with the same
 * serial number. Each failed check adds a localized message to errors. The invoice fields are
 * copied under camelCase keys with the cloud invoice type, and result is "1" only when errors is
 * empty.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 发票合规性校验
 */
public class VerifyUtil {

    private VerifyUtil() {
    }

    /**
     * 校验已入库的发票：购买方名称与组织（postData.orgId）名称一致、已查验、未关联单据（checkRepeat 调用方都为true）。
     * 返回发票信息，verifyResult 为 {result: 1 通过 / 0 不通过, errors: [不通过的原因]}
     */
    public static JSONArray verifyByMainIds(JSONObject postData, List<Long> mainIds, boolean checkRepeat) {
        // With no orgId, org stays null and every invoice skips the buyer-name check; an orgId
        // that matches no bos_org row also gives null.
        DynamicObject org = postData.get("orgId") == null ? null : QueryServiceHelper.queryOne("bos_org", "name",
                new QFilter[]{new QFilter("id", "=", postData.getLong("orgId"))});
        JSONArray verified = new JSONArray();
        // Ids with no rim_invoice row produce no entry, so the array can be shorter than mainIds.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,"
                + "invoice_date,invoice_amount,total_tax_amount,total_amount,saler_name,buyer_name,check_status",
                new QFilter[]{new QFilter("id", "in", mainIds)}, "id")) {
            JSONArray errors = new JSONArray();
            // Exact string match; when an org is found, a null buyer_name fails.
            if (org != null && !org.getString("name").equals(invoice.getString("buyer_name"))) {
                errors.add(ResManager.loadKDString("购买方名称与组织名称不一致", "VerifyUtil_0", "imc-rim-common"));
            }
            if (!"1".equals(invoice.getString("check_status"))) {
                errors.add(ResManager.loadKDString("发票未查验", "VerifyUtil_1", "imc-rim-common"));
            }
            // Runs one query per invoice; any relation with this serial number fails the invoice,
            // and the message names only the expense_num of the row returned.
            DynamicObject relation = QueryServiceHelper.queryOne("rim_expense_relation", "expense_num",
                    new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serial_no"))});
            if (relation != null) {
                errors.add(String.format(ResManager.loadKDString("发票已关联单据%s", "VerifyUtil_2", "imc-rim-common"),
                        relation.getString("expense_num")));
            }
            JSONObject info = new JSONObject();
            info.put("mainId", invoice.getLong("id"));
            info.put("serialNo", invoice.getString("serial_no"));
            // Turns the stored internal type back into the cloud type code.
            info.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.get("invoice_type")));
            info.put("invoiceCode", invoice.getString("invoice_code"));
            info.put("invoiceNo", invoice.getString("invoice_no"));
            info.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
            info.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
            info.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
            info.put("totalAmount", invoice.getBigDecimal("total_amount"));
            info.put("salerName", invoice.getString("saler_name"));
            info.put("buyerName", invoice.getString("buyer_name"));
            JSONObject verifyResult = new JSONObject();
            // The result is the string "1" or "0", not a number.
            verifyResult.put("result", errors.isEmpty() ? "1" : "0");
            verifyResult.put("errors", errors);
            info.put("verifyResult", verifyResult);
            verified.add(info);
        }
        return verified;
    }
}
