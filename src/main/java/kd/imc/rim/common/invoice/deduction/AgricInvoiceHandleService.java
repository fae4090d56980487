/*
 * Submits the agricultural product invoices of one tax number to the tax bureau for confirmation
 * as one asynchronous batch. batchSelectInvoices first saves a select log of type 8 and the
 * per-invoice ledger rows under a new batch number. It then sends the request through the deduct
 * service chosen by dkType and org. An accepted batch only marks the invoices as processing, and
 * AsyncDeductSelectService later writes the final result by batch number; a rejected batch is
 * failed at once through AsyncDeductSelectService.fail.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 农产品上传确认：一个税号、一种预处理类型的发票提交到税局（异步，日志勾选类型 8），发票置为处理中，
 * 结果由异步勾选结果查询回写
 */
public class AgricInvoiceHandleService {

    /**
     * Deduction channel type passed to DeductServiceFactory to choose the service implementation.
     */
    private final String dkType;

    public AgricInvoiceHandleService(String dkType) {
        this.dkType = dkType;
    }

    /**
     * 返回 {successNum 受理张数, failNum, message 失败提示}
     */
    public JSONObject batchSelectInvoices(JSONObject param) {
        String taxNo = param.getString("taxNo");
        List<JSONObject> invoices = param.getJSONArray("invoices").toJavaList(JSONObject.class);
        // The batch number ties together the log, the ledger rows and the later result query.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        DynamicObject log = SelectAccountService.newSelectLog(taxNo, param.getLong("orgId"), "8", batchNo,
                param.getString("taskNo"));
        log.set("operate_type", "1");
        log.set("deductible_mode", param.getString("deductibleMode"));
        log.set("total_num", invoices.size());
        log.set("description", ResManager.loadKDString("农产品上传确认", "AgricInvoiceHandleService_0", "imc-rim-formplugin"));
        // The log and ledger rows are saved before the request, so a later result or failure can
        // find them by batch number.
        SaveServiceHelper.save(new DynamicObject[]{log});
        SelectAccountService.saveSelectAccounts(batchNo, taxNo, invoices);

        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("batchNo", batchNo);
        request.put("deductibleMode", param.getString("deductibleMode"));
        request.put("invoices", invoices);
        JSONObject rtn = DeductServiceFactory.newInstanceForDeduct(dkType, param.getLong("orgId"))
                .request("dk_agric_handle", request);
        JSONObject result = new JSONObject();
        StringBuilder message = new StringBuilder();
        if (ResultContant.isSuccess(rtn)) {
            for (JSONObject invoice : invoices) {
                // Every rim_invoice row with this serial number is updated, not only the first.
                DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice", "id,agric_handle_status",
                        new QFilter("serial_no", "=", invoice.getString("serialNo")).toArray());
                for (DynamicObject row : rows) {
                    // Status 2 means processing; the later result write-back sets 1 on success or
                    // 0 on failure.
                    row.set("agric_handle_status", "2");
                }
                SaveServiceHelper.save(rows);
            }
            // Counts invoices accepted for processing, not confirmed ones. Example: 5 accepted
            // invoices give successNum 5, failNum 0 and an empty message.
            result.put("successNum", invoices.size());
            result.put("failNum", 0);
        } else {
            // Marks the log and all its ledger rows as failed and sets the invoices' agricultural
            // status back to 0.
            AsyncDeductSelectService.fail(log, rtn.getString("description"));
            for (JSONObject invoice : invoices) {
                // Every invoice gets the same bureau description, one line each.
                message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "AgricInvoiceHandleService_1",
                        "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"),
                        invoice.getString("invoiceNo")), rtn.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
            }
            result.put("successNum", 0);
            result.put("failNum", invoices.size());
        }
        result.put("message", message.toString());
        return result;
    }
}
