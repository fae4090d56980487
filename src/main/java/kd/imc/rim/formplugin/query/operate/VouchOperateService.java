/*
 * Opens the voucher flow for the selected list invoices once the selection and organisation
 * permission checks pass, handing the selected ids to OpenVoucherDetailService.openAddVouch.
 * Afterwards, answering Yes to a message box whose callback id equals the type opens the
 * rim_add_vouch dialog with serial values taken from the page cache. When that dialog closes, its
 * data either only refreshes the list or has vouchers updated for the returned serials.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 处理批量或各个发票行数据的凭证操作
 */
public class VouchOperateService extends InvoiceOperateService {

    /**
     * The type also serves as the callback id matched in confirmCallBack.
     */
    public VouchOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The cast requires a list plugin; other form plugins throw ClassCastException.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "VouchOperateService_2", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[] {qFilter});
        // Organisation ids of all selected invoices, duplicates included, go to the permission
        // check.
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            // 打开内置凭证界面
            OpenVoucherDetailService.openAddVouch(plugin, type, selectCollection.getPrimaryKeyValues());
        } else {
            // A denied check with an empty message shows nothing.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Callbacks with another id, or any answer other than Yes, are ignored.
        if (type.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 选择是
                Map<String, Object> customParams = new HashMap<>(1);
                // Both cached values are forwarded unchanged as dialog parameters.
                String serials = plugin.getPageCache().get("add_vouch_serials");
                String isVouchSerials = plugin.getPageCache().get("is_vouch_serials");
                customParams.put("serials", serials);
                customParams.put("isVouchSerials", isVouchSerials);
                ViewUtil.openDialog(plugin, null, customParams, "rim_add_vouch", type);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The returned data must be a map; null means the dialog closed without data and nothing
        // happens.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null) {
            // "1" under updateBillList only refreshes the list and skips the voucher update.
            if ("1".equals(data.get("updateBillList"))) {
                BillList billlist = plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
                return;
            }
            String serials = (String) data.get("serials");
            // Serials are split into several values; if none remain, nothing is updated and no
            // notification is shown.
            List<String> serialnos = CommonUtils.getMultiValues(serials);
            if (!ObjectUtils.isEmpty(serialnos)) {
                // The whole returned map is passed on, not just the serial list.
                OpenVoucherDetailService.updateVouch(data);
                plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "VouchOperateService_1", "imc-rim-formplugin", new Object[0]));
                BillList billlist = plugin.getControl("billlistap");
                // 清除列表选中缓存
                billlist.clearSelection();
                // 刷新列表数据
                billlist.refresh();
            }
        }
    }
}
