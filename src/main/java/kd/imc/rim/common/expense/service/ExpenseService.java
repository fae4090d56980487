/*
 * Keeps each invoice's expense fields in line with its expense relations. statusUpdate applies a
 * status pushed by the expense system to every relation of that bill, or deletes them when the
 * bill is deleted. It then calls updateInvoiceMain, which reloads all remaining relations per
 * serial number and recomputes the invoice's expense ids, numbers and status. Status is numeric
 * text: "1" means unused, and the highest relation status wins.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 报销单与发票主表：发票上的报销单id、报销单号、报销状态由它仍有的关联（rim_expense_relation）算出
 */
public class ExpenseService {

    /** 没有关联报销单的发票为“未用” */
    private static final String UNUSED = "1";

    /**
     * Source written to rim_invoice_log when callers do not pass one.
     */
    private static final String FROM_RIM = "rim";

    /**
     * Same as the three-argument form, with the log source set to "rim".
     */
    public void updateInvoiceMain(List<String> serialNos, DynamicObject[] invoices) {
        updateInvoiceMain(serialNos, invoices, FROM_RIM);
    }

    /**
     * 按关联刷新发票主表的报销信息：报销单id、单号为各关联去重后逗号拼接，状态取关联中最高的状态；
     * 每张状态有变化的发票在 rim_invoice_log 记一条（来源 from）
     *
     * @param serialNos 发票流水号
     * @param invoices  已加载的发票，为null时按流水号加载
     * @param from      变更来源
     */
    public void updateInvoiceMain(List<String> serialNos, DynamicObject[] invoices, String from) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Passed-in invoices are used as is and not filtered by serialNos, so they must already
        // hold the five fields read and set below.
        DynamicObject[] mains = invoices != null ? invoices : BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,expense_id,expense_num,expense_status", new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        Map<String, List<DynamicObject>> relations = new HashMap<>();
        // Ordered by create_time, so the insertion-ordered sets below keep each bill id and number
        // in first-linked order.
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id,expense_num,status",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)}, "create_time")) {
            relations.computeIfAbsent(relation.getString("serial_no"), k -> new ArrayList<>()).add(relation);
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject invoice : mains) {
            // An invoice with no relations gets an empty list, which leaves status "1" and clears
            // expense_id and expense_num to null.
            List<DynamicObject> list = relations.getOrDefault(invoice.getString("serial_no"), new ArrayList<>());
            Set<String> ids = new LinkedHashSet<>();
            Set<String> nums = new LinkedHashSet<>();
            // Status starts at "1", so the result is never below unused even when every relation
            // status is blank.
            int status = Integer.parseInt(UNUSED);
            for (DynamicObject relation : list) {
                ids.add(relation.getString("expense_id"));
                nums.add(relation.getString("expense_num"));
                if (!StringUtils.isBlank(relation.getString("status"))) {
                    // Compared as integers, not text: statuses "2", "", "10" give 10, and the
                    // blank one is skipped. Non-numeric text makes parseInt throw.
                    status = Math.max(status, Integer.parseInt(relation.getString("status")));
                }
            }
            String oldStatus = invoice.getString("expense_status");
            // Repeated bills collapse, so relations to bills A, B, A give "A,B".
            invoice.set("expense_id", list.isEmpty() ? null : String.join(",", ids));
            invoice.set("expense_num", list.isEmpty() ? null : String.join(",", nums));
            invoice.set("expense_status", String.valueOf(status));
            // A log row is written only when the status text changes; a null old status counts as
            // a change, logged as "null -> 1".
            if (!String.valueOf(status).equals(oldStatus)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
                log.set("serial_no", invoice.getString("serial_no"));
                log.set("source", from);
                log.set("content", "expense_status " + oldStatus + " -> " + status);
                log.set("create_time", new Date());
                logs.add(log);
            }
        }
        // The invoices are saved before the log rows, so a failure while saving the invoices
        // leaves no log rows for this call.
        SaveServiceHelper.save(mains);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 报销系统推送的报销单状态：单据已删除时删除它的全部关联，否则把它的关联改为推送的状态和单号；
     * 先记状态日志，最后刷新这些发票的主表
     */
    public void statusUpdate(ExpenseDTO expense) {
        // Loads every relation of the pushed bill, so one push updates all invoices linked to it.
        DynamicObject[] relations = BusinessDataServiceHelper.load("rim_expense_relation", "id,serial_no,expense_num,status",
                new QFilter[]{new QFilter("expense_id", "=", expense.getExpenseId())});
        boolean deleted = BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(expense.getBussinSysBillStatus());
        // && binds before ||, so the call returns when there are no relations, or when the bill is
        // not deleted and carries no status. A deletion with a blank status still goes ahead.
        if (relations.length == 0 || !deleted && StringUtils.isBlank(expense.getStatus())) {
            return;
        }
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject relation : relations) {
            serialNos.add(relation.getString("serial_no"));
        }
        // A deleted bill is logged as going back to "1". Otherwise the pushed status must be
        // numeric text, or valueOf throws before anything is written.
        Integer status = Integer.valueOf(deleted ? UNUSED : expense.getStatus());
        // The status log is written before relations change, so it records the push even if the
        // delete or save below fails.
        new ExpenseStatusLogService().insertExpenseFormExpense(expense.getExpenseId(), null, null, serialNos,
                deleted ? "delete" : "update", status);
        if (deleted) {
            // relations[0] always exists here because empty results returned early, and all rows
            // share one entity type.
            DeleteServiceHelper.delete(relations[0].getDynamicObjectType(), Arrays.stream(relations).map(DynamicObject::getPkValue).toArray());
        } else {
            // Every relation of the bill gets the pushed status. Its number is replaced only when
            // a non-blank number was pushed.
            for (DynamicObject relation : relations) {
                relation.set("status", String.valueOf(status));
                if (!StringUtils.isBlank(expense.getExpenseNum())) {
                    relation.set("expense_num", expense.getExpenseNum());
                }
            }
            SaveServiceHelper.save(relations);
        }
        // null makes updateInvoiceMain reload the invoices. Their status then comes from relations
        // to other bills that remain, so deleting one bill returns an invoice to "1" only if it
        // has no other links.
        updateInvoiceMain(serialNos, null);
    }
}
