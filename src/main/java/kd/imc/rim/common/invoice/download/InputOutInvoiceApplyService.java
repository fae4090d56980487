/*
 * Decides whether a download channel, fixed when the object is built, may set up an initial
 * download for a given download type and invoice type.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;

/**
 * 一个下载通道可申请的下载：数电发票只能从新电子税务局（4）或乐企（5）下载，证书通道（2）只下载进项
 */
public class InputOutInvoiceApplyService {

    private final String dkType;

    public InputOutInvoiceApplyService(String dkType) {
        this.dkType = dkType;
    }

    /**
     * 该通道是否允许按下载类型和发票类型（发票云类型）初始化下载
     */
    public boolean checkDownCustom(String outputDownload, String invoiceType, String taxNo) {
        boolean etaxChannel = DeductionConstant.isTaxPlatform(dkType);
        // Invoice types starting with "electric" are refused on any channel that is not a tax
        // platform.
        if (invoiceType != null && invoiceType.startsWith("electric") && !etaxChannel) {
            return false;
        }
        // A tax-platform channel accepts every download type, and other channels refuse only type
        // "2". taxNo is not used.
        return etaxChannel || !"2".equals(outputDownload);
    }
}
