/*
 * Status codes pushed by the business system; ExpenseService compares the BILL_DELETED code to
 * decide whether to remove relations.
 */
package kd.imc.rim.common.constant;

/**
 * 业务系统（报销）单据状态
 */
public enum BussinSysBillStatusEnum {
    /** 单据已删除 */
    BILL_DELETED("-1");

    private final String code;

    BussinSysBillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
