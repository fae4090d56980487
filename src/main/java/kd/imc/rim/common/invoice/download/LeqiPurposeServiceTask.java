/*
 * Processes one rim_leqi_purpose record on a worker thread. call reloads the record by id and
 * queries lq_purpose_query with its tax number, invoice code and invoice number. It writes the
 * returned purpose onto matching rim_invoice rows and stores the outcome on the record. request
 * may return cached test data instead of calling the channel. A record that is missing or already
 * handled is left alone and reported as false.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 下载一条乐企用途数据（rim_leqi_purpose，处理状态0）：向乐企平台查询发票的勾选用途，写回发票池，
 * 处理状态置为1（成功）或2（失败）
 */
public class LeqiPurposeServiceTask implements Callable<Boolean> {

    private final RequestContext ctx;

    /**
     * Primary key of the record. The record is reloaded inside call, so the status check sees the
     * current value.
     */
    private final Object purposeId;

    public LeqiPurposeServiceTask(RequestContext ctx, Object purposeId) {
        this.ctx = ctx;
        this.purposeId = purposeId;
    }

    @Override
    public Boolean call() {
        RequestContext.copyAndSet(ctx);
        DynamicObject purpose = BusinessDataServiceHelper.loadSingle(purposeId, "rim_leqi_purpose");
        // A missing record, or one whose status is not 0, returns false without any call or save,
        // so resubmitting a handled record does nothing.
        if (purpose == null || !"0".equals(purpose.getString("handle_status"))) {
            return Boolean.FALSE;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", purpose.getString("tax_no"));
        param.put("invoiceCode", purpose.getString("invoice_code"));
        param.put("invoiceNo", purpose.getString("invoice_no"));
        // The org id comes from the record rather than from the current context.
        JSONObject result = request("lq_purpose_query", DynamicObjectUtil.getDynamicObjectLongValue(purpose.get("org")), param);
        boolean success = ResultContant.isSuccess(result);
        if (success) {
            updateInvoice(purpose, result.getJSONObject("data"));
            purpose.set("description", ResManager.loadKDString("用途下载成功", "LeqiPurposeServiceTask_0", "imc-rim-formplugin"));
        } else {
            purpose.set("description", result.getString("description"));
        }
        // A failed query still moves the record out of status 0, so this check will not process it
        // again.
        purpose.set("handle_status", success ? "1" : "2");
        purpose.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{purpose});
        return success;
    }

    /**
     * 调用乐企接口；缓存有该接口的乐企测试数据（LeqiTestPlugin 保存的 Lq-接口名）时以测试数据作为返回
     */
    private static JSONObject request(String service, Long orgId, JSONObject param) {
        // The cache key is "Lq-" plus the service name, for example Lq-lq_purpose_query.
        String test = CacheHelper.get("Lq-" + service);
        // With no cached value, channel type "5" is called with the given org. Otherwise the
        // cached text is parsed as the response and no request is sent.
        return StringUtils.isEmpty(test) ? new DeductService("5", orgId).request(service, param) : JSON.parseObject(test);
    }

    /**
     * 用途写回发票池：勾选状态、抵扣用途、税款所属期（yyyyMM）、勾选时间
     */
    private static void updateInvoice(DynamicObject purpose, JSONObject data) {
        // Every invoice with the same code and number is updated, so duplicates in the pool all
        // receive the purpose.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,authenticate_flag,deduction_purpose,tax_period,select_time",
                new QFilter[]{new QFilter("invoice_code", "=", purpose.getString("invoice_code")),
                new QFilter("invoice_no", "=", purpose.getString("invoice_no"))});
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", data.getString("authenticateFlag"));
            invoice.set("deduction_purpose", data.getString("deductionPurpose"));
            // taxPeriod is parsed as a six-digit year-month (yyyyMM); a missing value clears the
            // stored period.
            invoice.set("tax_period", data.getString("taxPeriod") == null ? null
                    : DateUtils.stringToDate(data.getString("taxPeriod"), "yyyyMM"));
            invoice.set("select_time", data.getDate("selectTime"));
        }
        // The save runs even when no invoice matched, and the record is still marked successful.
        SaveServiceHelper.save(invoices);
    }
}
