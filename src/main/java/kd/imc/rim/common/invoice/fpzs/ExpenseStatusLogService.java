/*
 * Records the change of invoice-to-expense relations in rim_expense_status_log, and must run
 * before the relations are changed, because each row takes the relation's current status as
 * old_status beside the new status. Relations of the given invoices are read from
 * rim_expense_relation oldest first, filtered by selected, and built into unsaved log objects by
 * newLog. Each serial number left without a row then gets one fallback row. All rows of a call
 * share one operator name and one timestamp and are saved in a single batch.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销状态变更日志（rim_expense_status_log）：在关联变更前记下每条关联的原状态和新状态
 */
public class ExpenseStatusLogService {

    /**
     * 记录发票关联报销单的状态变更
     *
     * @param expenseId  单张报销单的id（接口调用时），为null时不按它限定
     * @param expenseIds 与serialNos按下标成对的报销单id；为空时记录这些发票的全部关联
     * @param operator   调用方都不给（null）：操作人为当前用户
     * @param serialNos  发票流水号
     * @param action     操作：delete、update、save
     * @param status     新状态
     */
    public void insertExpenseFormExpense(String expenseId, List<String> expenseIds, String operator, List<String> serialNos,
                                         String action, Integer status) {
        // The logged operator is the current request user's name.
        String who = RequestContext.get().getUserName();
        // One timestamp for the whole call, so every row written together has the same
        // create_time.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>();
        // Serial numbers that already have at least one log row; the fallback loop below reads
        // this set.
        Set<String> logged = new HashSet<>();
        // Every relation of the given invoices, ordered by create_time, so log rows follow the
        // order the relations were created.
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no,expense_id,expense_num,status",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)}, "create_time")) {
            String serialNo = relation.getString("serial_no");
            String relationExpenseId = relation.getString("expense_id");
            if (!selected(serialNo, relationExpenseId, expenseId, expenseIds, serialNos)) {
                continue;
            }
            logs.add(newLog(relationExpenseId, relation.getString("expense_num"), serialNo, action,
                    relation.getString("status"), status, who, now));
            // Marking the serial number here makes the fallback loop skip it.
            logged.add(serialNo);
        }
        for (String serialNo : serialNos) {
            // 没有关联报销单的发票也留一条记录
            if (logged.add(serialNo)) {
                // Example: serialNos [A, B] where only A has a selected relation gives a row for A
                // with its old status, plus one for B with expense_id set to expenseId (possibly
                // null), no expense number and no old status.
                logs.add(newLog(expenseId, null, serialNo, action, null, status, who, now));
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * A non-null expenseId must equal the relation's id. With no expenseIds every remaining
     * relation passes. Otherwise the pair must sit at the same index in both lists. Example:
     * serialNos [A, B] and expenseIds [e1, e2] select relation (B, e2) but not (B, e1). Only
     * indexes present in both lists are compared.
     */
    private static boolean selected(String serialNo, String relationExpenseId, String expenseId, List<String> expenseIds,
                                    List<String> serialNos) {
        if (expenseId != null && !expenseId.equals(relationExpenseId)) {
            return false;
        }
        if (expenseIds == null || expenseIds.isEmpty()) {
            return true;
        }
        for (int i = 0; i < serialNos.size() && i < expenseIds.size(); i++) {
            // Objects.equals lets a null entry in expenseIds match a relation whose expense_id is
            // null.
            if (serialNos.get(i).equals(serialNo) && Objects.equals(expenseIds.get(i), relationExpenseId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an unsaved log object; nothing is stored until the caller saves the batch.
     */
    private static DynamicObject newLog(String expenseId, String expenseNum, String serialNo, String action, String oldStatus,
                                        Integer status, String operator, Date now) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_expense_status_log");
        log.set("expense_id", expenseId);
        log.set("expense_num", expenseNum);
        log.set("serial_no", serialNo);
        log.set("action", action);
        log.set("old_status", oldStatus);
        // The new status is stored as text, so 3 becomes "3"; null stays null.
        log.set("status", status == null ? null : String.valueOf(status));
        log.set("operator", operator);
        log.set("create_time", now);
        return log;
    }
}
