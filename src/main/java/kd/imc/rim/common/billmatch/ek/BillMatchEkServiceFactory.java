/*
 * Hands every caller the same single extension instance, an anonymous implementation that
 * overrides nothing, so each hook keeps the interface's default behaviour.
 */
package kd.imc.rim.common.billmatch.ek;

import kd.imc.rim.common.billmatch.ek.service.InvoiceConfirmEkService;

/**
 * 三单匹配扩展服务工厂
 */
public class BillMatchEkServiceFactory {

    private static final InvoiceConfirmEkService INVOICE_CONFIRM = new InvoiceConfirmEkService() {
    };

    private BillMatchEkServiceFactory() {
    }

    /**
     * 确认匹配结果的扩展服务，未扩展时为标准服务
     */
    public static InvoiceConfirmEkService getInvoiceConfirmEkService() {
        return INVOICE_CONFIRM;
    }
}
