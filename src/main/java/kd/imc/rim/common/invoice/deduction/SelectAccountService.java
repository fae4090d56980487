/*
 * Builds and saves select-operation log records and their per-invoice ledger rows. newSelectLog is
 * the shared builder. It fills tax number, organisation, select type, batch, task, processing
 * status 3, current user and timestamps without saving. Callers such as insertSelectLog and the
 * batch task then add their own fields and save. Ledger rows are linked to a log only through the
 * shared batch number.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 税局用票操作日志（rim_select_log）和发票勾选台账（rim_select_account，一张发票一行，按批次号关联日志）
 */
public class SelectAccountService {

    private SelectAccountService() {
    }

    /**
     * 保存日志，返回日志id
     */
    public static long insertSelectLog(SelectLog selectLog) {
        // Reuses the shared builder, then replaces its default handle_status 3 with the model's
        // value.
        DynamicObject log = newSelectLog(selectLog.getTaxNo(), selectLog.getOrgId(), selectLog.getSelectType(),
                selectLog.getBatchNo(), selectLog.getTaskNo());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("handle_status", selectLog.getHandleStatus());
        // The result JSON is stored as text only when the model has one.
        if (selectLog.getResultJson() != null) {
            log.set("result_json_tag", selectLog.getResultJson().toJSONString());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    /**
     * 新的处理中日志（未保存），创建人为当前用户
     */
    public static DynamicObject newSelectLog(String taxNo, Long orgId, String selectType, String batchNo, String taskNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        Date now = new Date();
        log.set("tax_no", taxNo);
        log.set("org", orgId);
        log.set("select_type", selectType);
        log.set("batch_no", batchNo);
        log.set("task_no", taskNo);
        log.set("handle_status", "3");
        // Requires a bound RequestContext; the user id is converted to Long for the creator field.
        log.set("creater", Long.valueOf(RequestContext.get().getUserId()));
        log.set("create_time", now);
        // Create and update time share one instant.
        log.set("update_time", now);
        return log;
    }

    /**
     * 保存一个批次的发票台账，状态为发票的 handleStatus，没有时为处理中
     */
    public static void saveSelectAccounts(String batchNo, String taxNo, List<JSONObject> invoices) {
        List<DynamicObject> accounts = new ArrayList<>(invoices.size());
        Date now = new Date();
        for (JSONObject invoice : invoices) {
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
            account.set("batch_no", batchNo);
            account.set("tax_no", taxNo);
            account.set("serial_no", invoice.getString("serialNo"));
            account.set("invoice_type", invoice.getLong("invoiceType"));
            account.set("invoice_code", invoice.getString("invoiceCode"));
            account.set("invoice_no", invoice.getString("invoiceNo"));
            account.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
            account.set("not_deductible_type", invoice.getString("notDeductibleType"));
            // defaultIfEmpty treats both null and an empty string as missing and substitutes 3,
            // matching the log's processing status.
            account.set("handle_status", StringUtils.defaultIfEmpty(invoice.getString("handleStatus"), "3"));
            account.set("description", invoice.getString("description"));
            account.set("create_time", now);
            accounts.add(account);
        }
        // The rows are built in input order and saved in one call.
        SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
    }
}
