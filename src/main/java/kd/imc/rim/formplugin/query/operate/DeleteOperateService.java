/*
 * Deletes the selected invoices after an organization permission check and a user confirmation.
 * operate looks up the org_id of each selected rim_invoice row and passes those ids with the
 * operation key to the inherited checkMustAllPermission. If the check allows it, a confirm dialog
 * opens; if not, its message is shown. When the user answers Yes, confirmCallBack hands the
 * selected primary keys to InputInvoiceDataService.deleteInvoice and refreshes the list, showing
 * any KDException as an error.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DeleteOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DeleteOperateService.class);

    public DeleteOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The cast means the plugin given to the constructor must be an AbstractListPlugin.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // The query is limited to the selected ids, and the org_id of each returned row feeds the
        // permission check.
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[]{qFilter});
        // One org id is kept per invoice row, duplicates included, so three invoices in org 100
        // give [100, 100, 100], boxed into a List<Long>.
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // The right side of the pair decides whether deletion may go ahead, and the left side
        // holds the message to show when it may not.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DeleteOperateService_1", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DeleteOperateService_2", "imc-rim-formplugin"));
            plugin.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，确认删除？", "DeleteOperateService_3", "imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);
        } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer goes on to delete.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // The selection is read again at callback time, so it is checked for emptiness again
            // here.
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // The refresh sits inside the try, so the list is reloaded only when deleteInvoice
            // returns normally. A KDException becomes an error notification, and other exceptions
            // are not caught here.
            try {
                InputInvoiceDataService service = new InputInvoiceDataService();
                service.deleteInvoice(selectCollection.getPrimaryKeyValues());
                // Clearing the selection before the refresh keeps deleted ids from staying
                // selected.
                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            } catch (KDException e) {
                plugin.getView().showErrorNotification(e.getMessage());
            }
        }
    }
}
