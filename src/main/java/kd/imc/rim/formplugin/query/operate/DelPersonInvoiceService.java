/*
 * Lets a list user remove themselves as a collector from the selected invoices, with a
 * confirmation step in between. The constructor stores the operation key and hosting plugin in
 * inherited fields. operate checks the selection and opens a confirm dialog tagged with that key.
 * When the user answers, confirmCallBack reloads the invoices and deletes only the
 * collect_user_entry rows that point at the current user. It then refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除当前用户的个人发票
 */
public class DelPersonInvoiceService extends InvoiceOperateService {

    /**
     * Both methods cast plugin to AbstractListPlugin, so the plugin passed here must be a list
     * plugin.
     */
    public DelPersonInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Only the "delete_person_invoice" key does anything; for any other type, operate returns
        // without effect.
        if ("delete_person_invoice".equals(type)) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // With nothing selected, a tip is shown for 2000 ms and no dialog opens.
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要删除的发票。", "DelPersonInvoiceService_0", "imc-rim-formplugin"),
                        2000);
                return;
            }
            // Button captions are keyed by MessageBoxResult value, so No and Yes get the localized
            // cancel and confirm labels.
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("取消", "DelPersonInvoiceService_1", "imc-rim-formplugin"));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "DelPersonInvoiceService_2", "imc-rim-formplugin"));
            // The listener carries type as its callback id; the removal itself runs later, in
            // confirmCallBack.
            plugin.getView().showConfirm(
                    ResManager.loadKDString("删除后发票将不属于当前用户，确认删除？", "DelPersonInvoiceService_3", "imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), confirmBtnNameMaps);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes leaves the data unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again at callback time instead of being kept from operate, and
            // it is not checked for emptiness here.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // Full rim_invoice objects are loaded so that their collect_user_entry rows can be
            // walked.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds,
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject invoice : invoices) {
                //删除明细
                DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                for (DynamicObject user : users) {
                    DynamicObject collect_user = user.getDynamicObject("collect_user");
                    if (collect_user != null) {
                        // The current user id string is compared with the collector's primary key
                        // turned into a string, so a key of 123L becomes "123". Only matching rows
                        // are deleted, one delete call each, and other users' entries stay.
                        if (RequestContext.get().getUserId().equals(collect_user.getPkValue() + "")) {
                            DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                        }
                    }
                }
            }
            // The success message is shown however many rows matched, even none.
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("发票删除成功。", "DelPersonInvoiceService_4", "imc-rim-formplugin"));
            // Clearing the selection before the refresh drops the rows that were just handled, and
            // the refresh reloads the list.
            BillList billlist = this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
