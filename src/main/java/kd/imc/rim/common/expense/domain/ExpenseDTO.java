/*
 * Carries one pushed expense bill to ExpenseService.statusUpdate: the id selects the relations,
 * the status and number overwrite them, and the bill status can mark the bill deleted.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销单：单据id、单据编号、报销状态和业务系统单据状态
 */
public class ExpenseDTO {

    /**
     * Used as the filter value for expense_id on invoice relations, so it must match the stored id
     * exactly.
     */
    private String expenseId;
    /**
     * Optional on update; a blank number leaves the stored relation numbers unchanged.
     */
    private String expenseNum;
    /** 报销状态 */
    private String status;
    /** 业务系统单据状态，见 BussinSysBillStatusEnum */
    private String bussinSysBillStatus;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }
}
