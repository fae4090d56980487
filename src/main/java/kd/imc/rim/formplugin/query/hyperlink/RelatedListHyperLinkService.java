/*
 * Base class for hyperlink services that open, on a new main tab, a generic list of another entity
 * filtered to the clicked invoice. Each subclass supplies the invoice field, the target entity and
 * the target field to compare.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 超链接打开与所点发票相关的记录列表
 */
abstract class RelatedListHyperLinkService extends InvoiceOperateService {

    /**
     * 打开 entity 中 field 等于所点发票 invoiceField 值的记录，没有记录时提示 tip
     */
    protected void showRelated(ListSelectedRow row, String invoiceField, String entity, String field, String tip) {
        // Only the field used for the link is read.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", invoiceField,
                new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
        // The filter is built before the checks so the same filter serves both the existence test
        // and the opened list.
        QFilter filter = new QFilter(field, "=", invoice == null ? null : invoice.getString(invoiceField));
        // A missing invoice, a null link value or no matching record all end in the tip, so an
        // empty list is not opened.
        if (invoice == null || invoice.getString(invoiceField) == null || !QueryServiceHelper.exists(entity, filter.toArray())) {
            plugin.getView().showTipNotification(tip, 2000);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // bos_list is the generic list form; setBillFormId chooses which entity it shows.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entity);
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(showParameter);
    }
}
