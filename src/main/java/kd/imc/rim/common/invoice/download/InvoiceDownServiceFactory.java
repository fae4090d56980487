/*
 * Builds the apply-side download service for a tax number from that tax number's download channel
 * type.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;

/**
 * 按税号的下载通道取下载服务
 */
public class InvoiceDownServiceFactory {

    private InvoiceDownServiceFactory() {
    }

    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        // The channel type from getDownDkType goes through convertLqCollect with the tax number
        // before the service is built.
        return new InputOutInvoiceApplyService(InvoiceDownloadConstant.convertLqCollect(taxNo, DeductionConstant.getDownDkType(taxNo)));
    }
}
