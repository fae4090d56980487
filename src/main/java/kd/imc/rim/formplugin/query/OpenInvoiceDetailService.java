/*
 * Opens one invoice, found by serial number, in view status on a new main tab, and shows a
 * two-second tip when no invoice matches.
 */
package kd.imc.rim.formplugin.query;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开发票详情
 */
public class OpenInvoiceDetailService {

    private OpenInvoiceDetailService() {
    }

    /**
     * 按流水号在新页签以查看状态打开发票
     */
    public static void openEditViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        // Only the id is fetched; queryOne returns one matching row or null.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (invoice == null) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("未找到流水号为%s的发票。",
                    "OpenInvoiceDetailService_0", "imc-rim-formplugin"), serialNo), 2000);
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("rim_invoice");
        // The found id selects the bill to open; the serial number itself is not passed on.
        showParameter.setPkId(invoice.get("id"));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(showParameter);
    }
}
