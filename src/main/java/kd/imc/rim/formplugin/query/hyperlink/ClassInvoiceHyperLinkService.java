/*
 * Runs the tag maintenance flow for the single invoice whose tag column was clicked, instead of
 * for the list selection.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.ClassInvoiceService;

/**
 * 标签列（mul_class_name）超链接：为所点发票维护标签
 */
public class ClassInvoiceHyperLinkService extends ClassInvoiceService {

    public ClassInvoiceHyperLinkService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate(ListSelectedRow row) {
        // Wrapping the clicked key in an array lets showClassList do the permission check and open
        // the tag picker as usual.
        showClassList(new Object[]{row.getPrimaryKeyValue()});
    }
}
