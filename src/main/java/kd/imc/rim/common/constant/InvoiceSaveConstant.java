/*
 * Holds the data-source value written for invoices saved from cloud history sync.
 */
package kd.imc.rim.common.constant;

/**
 * 发票保存的常量
 */
public class InvoiceSaveConstant {

    /** 数据来源：发票云（历史数据同步），与报销关系的 resource 取值相同 */
    public static final String INVOICE_SAVE_FROM_VALUE = "aws";

    private InvoiceSaveConstant() {
    }
}
