/*
 * Serves the invoice number, amount and ticket hyperlinks by reading the clicked invoice's serial
 * number and opening the invoice through OpenInvoiceDetailService.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票号码、价税合计、车次序号、电子客票号超链接：打开所点发票的详情
 */
public class InvoiceDetailHyperLinkService extends InvoiceOperateService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // Only serial_no is read, because the shared opener looks the invoice up again by serial
        // number.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no",
                new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
        // If the clicked invoice no longer exists, nothing happens and no tip is shown.
        if (invoice != null) {
            OpenInvoiceDetailService.openEditViewBySerialNo(plugin, invoice.getString("serial_no"));
        }
    }
}
