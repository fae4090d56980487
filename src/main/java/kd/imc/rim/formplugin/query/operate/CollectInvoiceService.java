/*
 * Opens the invoice collection page modally with this list's page id, and when that page closes,
 * tells the parent to refresh and closes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票采集：打开发票采集页面（rim_fpzs_main），采集结束后刷新个人票夹
 */
public class CollectInvoiceService extends InvoiceOperateService {

    public CollectInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_fpzs_main");
        showParameter.setCaption(getItemName(type));
        // The collection page receives this list's page id under indexPageId.
        showParameter.setCustomParam("indexPageId", plugin.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is type, so the close reaches a service for the same button.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 新采集的发票可能带来新标签，个人票夹重建标签树并重新加载列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // "refresh" is returned before close so the parent receives the value as the list closes.
        plugin.getView().returnDataToParent("refresh");
        plugin.getView().close();
    }
}
