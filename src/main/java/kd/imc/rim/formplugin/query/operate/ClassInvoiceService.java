/*
 * Tags invoices with the current user's labels. operate takes the list selection. showClassList
 * checks organisation permission, caches the invoice ids in the page cache and opens a
 * multi-select list of the user's enabled tags. closedCallBack replaces each invoice's tags with
 * the chosen ones. The page cache carries the ids across the picker, because the list plugin
 * builds a new service for each event. After saving, the view returns "refresh" to its parent and
 * closes.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;

import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维护标签：为所选发票选择当前用户的发票标签（rim_invoice_class），保存后个人票夹按新标签重建
 */
public class ClassInvoiceService extends InvoiceOperateService {

    /**
     * Page-cache key that holds the invoice ids as a JSON array between showClassList and
     * closedCallBack.
     */
    private static final String CACHE_IDS = "class_invoice_ids";

    public ClassInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        showClassList(selectCollection.getPrimaryKeyValues());
    }

    /**
     * 校验发票组织的权限，记下发票后打开当前用户的标签多选列表
     */
    protected void showClassList(Object[] invoiceIds) {
        // Permission is checked under the tagging type, whatever type this instance was created
        // with.
        if (!checkInvoiceOrgsPermission(OPERATE_TYPE_CLASS_INVOICE, invoiceIds)) {
            return;
        }
        plugin.getPageCache().put(CACHE_IDS, JSON.toJSONString(invoiceIds));
        ListShowParameter lsp = ShowFormHelper.createShowListForm("rim_invoice_class", true);
        // Only tags owned by the current user and marked enabled can be picked.
        lsp.getListFilterParameter().setFilter(new QFilter("class_user", "=", RequestContext.get().getCurrUserId())
                .and("enable", "=", "1"));
        // The callback id is fixed to the tagging type, so the close is routed by that type
        // whether the button or the hyperlink opened the picker.
        lsp.setCloseCallBack(new CloseCallBack(plugin, OPERATE_TYPE_CLASS_INVOICE));
        plugin.getView().showForm(lsp);
    }

    /**
     * 用选中的标签替换发票的标签
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection classRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        String ids = plugin.getPageCache().get(CACHE_IDS);
        // A cancelled picker or a missing id cache ends with no change.
        if (classRows == null || ids == null) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "mul_class,mul_class_name",
                new QFilter[]{new QFilter("id", "in", JSON.parseArray(ids, Long.class))});
        // An empty selection yields no ids, which clears every tag and leaves an empty name.
        Object[] classIds = classRows.getPrimaryKeyValues();
        // Example: choosing the tags Travel and Meals gives the name "Travel,Meals", in the order
        // the tags are loaded.
        StringJoiner names = new StringJoiner(",");
        for (DynamicObject cls : BusinessDataServiceHelper.load("rim_invoice_class", "name", new QFilter[]{new QFilter("id", "in", classIds)})) {
            names.add(cls.getString("name"));
        }
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection classes = invoice.getDynamicObjectCollection("mul_class");
            // Clearing the collection first makes the choice replace the old tags instead of
            // adding to them.
            classes.clear();
            for (Object classId : classIds) {
                // fbasedataid holds each tag's id in its multi-select entry row.
                classes.addNew().set("fbasedataid", classId);
            }
            invoice.set("mul_class_name", names.toString());
        }
        SaveServiceHelper.save(invoices);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin"));
        // 个人票夹的标签树随之重建
        plugin.getView().returnDataToParent("refresh");
        // The list view closes after it has returned the data to its parent.
        plugin.getView().close();
    }
}
