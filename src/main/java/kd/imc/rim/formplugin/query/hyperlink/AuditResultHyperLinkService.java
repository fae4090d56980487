/*
 * Serves the audit result hyperlink. It lists the rim_check_result records that share the clicked
 * invoice's serial number, or shows a tip when there are none.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 审核结果超链接：列出所点发票的审核明细（rim_check_result）
 */
public class AuditResultHyperLinkService extends RelatedListHyperLinkService {

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // The audit details are joined to the invoice through serial_no.
        showRelated(row, "serial_no", "rim_check_result", "serial_no", ResManager.loadKDString("发票暂无审核结果。", "AuditResultHyperLinkService_0", "imc-rim-formplugin"));
    }
}
