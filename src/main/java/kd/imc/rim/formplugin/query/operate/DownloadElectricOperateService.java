/*
 * Prepares the export of digital source files for the invoices selected in a list view. operate
 * limits the selection to 2000 rows, loads each invoice's type and org, and requires permission on
 * every org. If any invoice is not an electronic invoice, the whole batch is refused and each such
 * invoice is listed. Otherwise the rim_filetype_selected dialog opens with type as its action id.
 * closedCallBack matches that id, reads downOriginalTypes from the returned data, and passes the
 * list's current selection to InvoiceFileDownloadService.downloadFile.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务描述：导出税局数电源文件
 */
public class DownloadElectricOperateService extends DownloadOperateService {
    private static Log LOGGER = LogFactory.getLog(DownloadElectricOperateService.class);

    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadElectricOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        int size = selectCollection.size();
        // The cap is fixed in code, so selecting 2001 rows stops here before any query runs.
        if (size > 2000) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选择不允许超过2000。", "DownloadElectricOperateService_1", "imc-rim-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[]{qFilter});
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());

        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            StringBuilder message = new StringBuilder();
            for (DynamicObject invoice : collection) {
                long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                String invoiceCode = invoice.getString("invoice_code");
                String invoiceNo = invoice.getString("invoice_no");
                String codeGroup =CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                // Unlike the tax-file application, there is no partial export. A single
                // non-electronic invoice blocks all of them, and every offending invoice is
                // listed.
                if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”非数电发票，仅支持导出数电发票文件。", "DownloadElectricOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            if (StringUtils.isNotEmpty(message.toString())) {
                plugin.getView().showMessage(ResManager.loadKDString("导出税局数电源文件失败。", "DownloadElectricOperateService_3", "imc-rim-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
            } else {
                // The action id is set to type, which is how closedCallBack later recognises this
                // dialog's result.
                ViewUtil.openDialog(plugin, null, "rim_filetype_selected", type);
            }
        } else if (kd.bos.util.StringUtils.isNotEmpty(permissionPair.getLeft())) {
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();

        // Closes of other dialogs, and closes that return no data, are ignored.
        if (type.equals(actionId) && closedCallBackEvent.getReturnData() != null) {

            // The returned data is expected to be a map whose downOriginalTypes entry is a String.
            // Any other shape fails on the casts.
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String downOriginalTypes = (String) data.get("downOriginalTypes");

            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again at close time rather than reused from operate, so the
            // download uses whatever is selected when the dialog closes.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), downOriginalTypes, "");
        }
    }
}
