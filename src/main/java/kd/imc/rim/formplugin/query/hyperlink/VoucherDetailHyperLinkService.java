/*
 * Serves the voucher number hyperlink. It opens the gl_voucher records whose billno equals the
 * clicked invoice's vouch_no, or shows a tip when there are none.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 凭证号超链接：打开所点发票的总账凭证（gl_voucher）
 */
public class VoucherDetailHyperLinkService extends RelatedListHyperLinkService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // The invoice's vouch_no is matched against the voucher's billno, not against a serial
        // number.
        showRelated(row, "vouch_no", "gl_voucher", "billno", ResManager.loadKDString("未查询到发票关联的凭证。", "VoucherDetailHyperLinkService_0", "imc-rim-formplugin"));
    }
}
