/*
 * Serves the document number hyperlink. It lists the rim_expense_relation records that share the
 * clicked invoice's serial number, or shows a tip when none exist.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据编号超链接：列出所点发票关联的报销单据（rim_expense_relation）
 */
public class ExpenseDetailHyperLinkService extends RelatedListHyperLinkService {

    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // The expense links are matched on serial_no in both entities.
        showRelated(row, "serial_no", "rim_expense_relation", "serial_no", ResManager.loadKDString("发票未关联单据。", "ExpenseDetailHyperLinkService_0", "imc-rim-formplugin"));
    }
}
