/*
 * Handles expense document events for the invoice assistant. saveVoucher maps document ids to
 * invoice serial numbers through rim_expense_relation, loads those invoices and writes the voucher
 * fields to all of them in one save, then returns an errcode map. pushBdsByDelete posts a delete
 * notice for one document to the cloud push_bds interface under the current org and reports
 * whether it succeeded. The class is abstract but declares no abstract method, so newInstance can
 * return an empty anonymous subclass.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 发票助手的报销单服务（凭证回写、单据删除推送）
 */
public abstract class AbstractFpzsService {

    private static final Log LOGGER = LogFactory.getLog(AbstractFpzsService.class);

    public static AbstractFpzsService newInstance() {
        // Each call creates a new instance; the class has no instance fields.
        return new AbstractFpzsService() {
        };
    }

    /**
     * 把凭证信息写到单据关联的发票上
     *
     * @param param expenseIdArray：单据id；voucherInfo：vouchId、vouchNo（可无）、businessDate、accountDate（yyyy-MM-dd）、resource
     * @return errcode 0000 成功，0001 单据未关联发票
     */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        List<String> expenseIds = new ArrayList<>();
        // Ids are compared as strings, so the number 101 and the text "101" match the same
        // relation rows.
        for (Object id : (Collection<?>) param.get("expenseIdArray")) {
            expenseIds.add(String.valueOf(id));
        }
        // Converts the voucher value, whether map or bean, to a JSONObject so its keys can be read
        // by name.
        JSONObject voucher = (JSONObject) JSON.toJSON(param.get("voucherInfo"));
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[]{new QFilter("expense_id", "in", expenseIds)})) {
            serialNos.add(relation.getString("serial_no"));
        }
        // If none of the documents has a relation, 0001 is returned with all the ids, before any
        // invoice is loaded.
        if (serialNos.isEmpty()) {
            return ResultContant.createJSONObject("0001", String.format(ResManager.loadKDString("单据%s未关联发票。", "AbstractFpzsService_0",
                    "imc-rim-common"), expenseIds));
        }
        // Serial numbers with no rim_invoice row are skipped; one invoice is saved once even if
        // several documents share it.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                "id,vouch_id,vouch_no,vouch_business_date,vouch_account_date,vouch_resource",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject invoice : invoices) {
            invoice.set("vouch_id", voucher.getString("vouchId"));
            // Written only if the key exists, so a missing vouchNo keeps the stored number, while
            // a key holding null clears it.
            if (voucher.containsKey("vouchNo")) {
                invoice.set("vouch_no", voucher.getString("vouchNo"));
            }
            // Both dates are parsed with the yyyy-MM-dd pattern.
            invoice.set("vouch_business_date", DateUtils.stringToDate(voucher.getString("businessDate"), DateUtils.YYYY_MM_DD));
            invoice.set("vouch_account_date", DateUtils.stringToDate(voucher.getString("accountDate"), DateUtils.YYYY_MM_DD));
            invoice.set("vouch_resource", voucher.getString("resource"));
        }
        SaveServiceHelper.save(invoices);
        LOGGER.info("单据" + expenseIds + "凭证信息已写到发票" + serialNos);
        // Returns 0000 even when no invoice row matched the serial numbers.
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("成功", "AbstractFpzsService_1", "imc-rim-common"));
    }

    /**
     * 报销系统删除单据后推送给发票云（接口 push_bds），返回是否成功
     */
    public boolean pushBdsByDelete(ExpenseDTO expense) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("expenseId", expense.getExpenseId());
        body.put("expenseNum", expense.getExpenseNum());
        body.put("operate", "delete");
        // The org comes from the current request context, not from the document.
        JSONObject result = AwsFpyService.newInstance().postAppJson("push_bds", RequestContext.get().getOrgId(), body);
        // Success is judged only by ResultContant.isSuccess on the reply.
        boolean success = ResultContant.isSuccess(result);
        LOGGER.info("单据删除推送" + expense.getExpenseId() + (success ? "成功" : "失败：" + result));
        return success;
    }
}
