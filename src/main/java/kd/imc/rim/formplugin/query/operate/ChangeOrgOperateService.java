/*
 * Changes the organisation of the selected invoices in two steps joined by a close callback.
 * operate checks permission for the invoices' organisations and opens a single-select organisation
 * list. closedCallBack writes the chosen organisation into org or tax_org, depending on type. The
 * callback reads the list selection again, so the selection must still be in place when the picker
 * closes.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维护组织信息：change_org 更改所选发票的核算组织，change_taxorg 更改税务组织
 */
public class ChangeOrgOperateService extends InvoiceOperateService {

    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * 校验所选发票各组织的权限后打开组织选择
     */
    @Override
    public void operate() {
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // Whether the picker opens depends on checkInvoiceOrgsPermission; that method decides what
        // is shown when the check fails.
        if (checkInvoiceOrgsPermission(type, selectCollection.getPrimaryKeyValues())) {
            // Passing false makes the organisation list single-select.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", false);
            lsp.setCaption(getItemName(type));
            // The callback id is type, so the list plugin returns the result to a service for the
            // same button.
            lsp.setCloseCallBack(new CloseCallBack(plugin, type));
            plugin.getView().showForm(lsp);
        }
    }

    /**
     * 把选中的组织写到所选发票上
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection orgRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        // Cancelling the picker returns no rows, and nothing is changed.
        if (CollectionUtils.isEmpty(orgRows) || CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // The change-org constant selects org; every other type writes tax_org.
        String field = OPERATE_TYPE_CHANGE_ROG.equals(type) ? "org" : "tax_org";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", field, new QFilter[]{new QFilter("id", "in",
                selectCollection.getPrimaryKeyValues())});
        for (DynamicObject invoice : invoices) {
            // Only the first returned organisation is used.
            invoice.set(field, orgRows.get(0).getPrimaryKeyValue());
        }
        SaveServiceHelper.save(invoices);
        // The count is the number of invoices loaded, which can be smaller than the selection if
        // some rows no longer exist.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("%1$s张发票的%2$s已更改。",
                "ChangeOrgOperateService_1", "imc-rim-formplugin"), invoices.length, getItemName(type)));
        BillList billlist = plugin.getControl("billlistap");
        // Clearing the selection before the refresh means the next action starts with no rows
        // selected.
        billlist.clearSelection();
        billlist.refresh();
    }
}
