/*
 * Lets the user set one tag on the invoices selected in a list. operate checks the selection and
 * the pair returned by checkMustAllPermission for the invoices' org ids. If the check passes, it
 * opens the modal rim_edit_tag form, but first asks for confirmation when any selected invoice
 * already has a tag; confirmCallBack opens the form on Yes. The form closes with action id
 * invoice_tag, and closedCallBack then saves the returned tag to the selected invoices. operate
 * and closedCallBack both cast the plugin's view to ListView, so the plugin must sit on a list
 * view.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维护标注
 * 
 */
public class EditTagOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(EditTagOperateService.class);

    /**
     * type is kept in the inherited field and later passed as the first argument of
     * checkMustAllPermission, together with the selected invoices' org ids.
     */
    public EditTagOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListView view = (ListView) plugin.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // With no selection only a tip is shown, and nothing is loaded or checked.
        if (selectedRows.isEmpty()) {
            // 请先选择发票
            view.showTipNotification(
                    ResManager.loadKDString("请先选择发票", "EditTagOperateService_0", "imc-rim-formplugin"));
            return;
        }
        QFilter idQF = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        // Only tag and org_id are loaded, and they are used only to decide permission and whether
        // to confirm.
        DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice", "tag,org_id", new QFilter[] {idQF});
        // One org id is taken per loaded invoice, and duplicates are kept.
        long[] orgIds = Arrays.stream(invoiceInfo).mapToLong(m -> m.getLong("org_id")).toArray();
        // tags holds the invoice objects whose tag is non-empty, not the tag strings. Only its
        // length is read, so one tagged invoice among many is enough to trigger the confirmation.
        Object[] tags = Arrays.stream(invoiceInfo).filter(f -> StringUtils.isNotEmpty(f.getString("tag"))).toArray();
        List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        final Pair<String, Boolean> permissionPair = this.checkMustAllPermission(this.type, orgIdList);
        // A true right side means the operation may go on. Otherwise the left side is shown as the
        // message, and when that is empty the click ends with no feedback.
        if (permissionPair.getRight()) {
            if (tags.length > 0) {
                // The confirm is registered under the same action id, invoice_tag, that the edit
                // form later uses for its close callback.
                view.showConfirm(
                        ResManager.loadKDString("所选发票已有标注信息，确认修改？", "EditTagOperateService_1", "imc-rim-formplugin"), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("invoice_tag", plugin));
            } else {
                showEdit();
            }
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    /**
     * Acts only on the "invoice_tag" dialog when it returns a value (none when closed without
     * confirming). It re-reads the selection at close time and writes the returned value unchanged
     * into the tag of every selected invoice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, "invoice_tag") && evt.getReturnData() != null) {
            String tag = (String) evt.getReturnData();
            logger.info("【维护标注】，tag：{}", tag);
            ListView view = (ListView) plugin.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            logger.info("【维护标注】，选择的ids：{}", selectedRows.getPrimaryKeyValues());
            QFilter idQF = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObject[] invoiceInfo =
                BusinessDataServiceHelper.load("rim_invoice", "tag", new QFilter[] {idQF});
            // Every loaded invoice gets the same value, replacing any existing tag, and an empty
            // string is written as it is.
            for (DynamicObject invoice : invoiceInfo) {
                invoice.set("tag", tag);
            }
            // All invoices are saved in one batch call, and the list is refreshed afterwards so
            // that the new tags show.
            SaveServiceHelper.save(invoiceInfo);
            view.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only Yes opens the form; No or closing the box leaves the invoices as they are.
        if (MessageBoxResult.Yes == evt.getResult()) {
            showEdit();
        }
    }

    private void showEdit() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("rim_edit_tag");
        // The action id must stay invoice_tag, because closedCallBack acts only on that id.
        fsp.setCloseCallBack(new CloseCallBack(plugin, "invoice_tag"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(fsp);
    }
}
