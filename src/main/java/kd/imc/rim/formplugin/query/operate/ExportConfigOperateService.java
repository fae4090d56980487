/*
 * Lets the user choose the export columns for the invoice type named in the current view's custom
 * parameter invoicetype, and stores the choice as that user's template. operate opens the
 * rim_export_config form modally, pre-filled with the current fields from
 * InvoiceExportService.getFields. The plugin is registered as the close callback, with the
 * operation type as action id. closedCallBack takes the returned list of field names and updates
 * or creates the record keyed by user and invoice type.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

/**
 * 设置导出模板：为当前发票类型选择导出列，保存为当前用户的导出模板（rim_export_config）
 */
public class ExportConfigOperateService extends InvoiceOperateService {

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * 打开导出列选择，带上当前模板的列
     */
    @Override
    public void operate() {
        // String.valueOf turns a missing parameter into the text "null", and that same text is
        // used for the lookup and the stored record in closedCallBack.
        String invoiceType = String.valueOf(plugin.getView().getFormShowParameter().getCustomParam("invoicetype"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_export_config");
        showParameter.setCaption(getItemName(type));
        showParameter.setCustomParam("invoicetype", invoiceType);
        showParameter.setCustomParam("fields", InvoiceExportService.getFields(invoiceType, RequestContext.get().getCurrUserId()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The operation type becomes the action id, which lets the plugin route the closing back
        // to this service.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 返回的列（rim_invoice 的字段）保存为模板
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the form was closed without confirming, so nothing is saved.
        if (returnData == null) {
            return;
        }
        // Round-tripping through JSON text converts whatever collection the form returned into a
        // List of String.
        List<String> fields = JSON.parseArray(JSON.toJSONString(returnData), String.class);
        if (fields.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请至少选择一列。", "ExportConfigOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String invoiceType = String.valueOf(plugin.getView().getFormShowParameter().getCustomParam("invoicetype"));
        // Only one record per user and invoice type is looked up, and only its fields column is
        // loaded.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("rim_export_config", "fields", new QFilter[]{
            new QFilter("user", "=", userId), new QFilter("invoice_type", "=", invoiceType)});
        // With no existing record, a new one is created with both key fields, so the next save
        // finds it.
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("rim_export_config");
            config.set("user", userId);
            config.set("invoice_type", invoiceType);
        }
        // Stored comma-joined; for example ["invoice_no","amount"] becomes "invoice_no,amount".
        config.set("fields", String.join(",", fields));
        SaveServiceHelper.save(new DynamicObject[]{config});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("导出模板设置成功。", "ExportConfigOperateService_1", "imc-rim-formplugin"));
    }
}
