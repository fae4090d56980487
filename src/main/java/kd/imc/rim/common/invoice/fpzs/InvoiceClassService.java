/*
 * Handles invoice tags, rows of rim_invoice_class owned by one user, and refreshes how an invoice
 * list shows them. getClassInfoJson finds a tag of the same name for a user, optionally excluding
 * one id. refreshListRow reads invoice ids from the list entry named in the page cache and loads
 * those invoices in one batch. It joins each invoice's mul_class tags into id and name strings,
 * writes them into every row and redraws the entry.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票标签（rim_invoice_class：名称、所属用户 class_user），发票的标签为其多选字段 mul_class
 */
public class InvoiceClassService {

    /**
     * Eager singleton; the class keeps no state, so all callers share this instance.
     */
    private static final InvoiceClassService INSTANCE = new InvoiceClassService();

    private InvoiceClassService() {
    }

    public static InvoiceClassService getInstance() {
        return INSTANCE;
    }

    /**
     * 用户名下同名的标签（排除 excludePkId 本身），没有返回null
     */
    public JSONObject getClassInfoJson(String className, long classUser, Long excludePkId) {
        QFilter filter = new QFilter("name", "=", className).and("class_user", "=", classUser);
        // Excluding a tag's own id stops it from matching itself as a duplicate name.
        if (excludePkId != null) {
            filter.and("id", "!=", excludePkId);
        }
        DynamicObject invoiceClass = QueryServiceHelper.queryOne("rim_invoice_class", "id,name", filter.toArray());
        if (invoiceClass == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("classId", invoiceClass.getLong("id"));
        info.put("className", invoiceClass.getString("name"));
        return info;
    }

    /**
     * 刷新列表中发票的标签：页面缓存 entity 指明的分录，按发票id字段取标签，写入标签id（逗号分隔）和标签名称
     */
    public void refreshListRow(AbstractFormPlugin plugin, String classField, String classShowField, String idField) {
        // The entry key comes from the page cache key "entity", which must already be set for this
        // page.
        String entryKey = plugin.getView().getPageCache().get("entity");
        IDataModel model = plugin.getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        List<Long> invoiceIds = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            Object id = model.getValue(idField, row);
            if (id != null) {
                // Rows without an id are skipped here and later cleared to empty text.
                invoiceIds.add(Long.valueOf(id.toString()));
            }
        }
        Map<Long, String[]> classes = new HashMap<>();
        // One batch load for all listed invoices instead of one query per row.
        for (DynamicObject invoice : BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"))) {
            StringJoiner ids = new StringJoiner(",");
            StringJoiner names = new StringJoiner(",");
            for (DynamicObject invoiceClass : invoice.getDynamicObjectCollection("mul_class")) {
                DynamicObject tag = invoiceClass.getDynamicObject("fbasedataid");
                // Empty base-data references are skipped, so the id and name lists stay aligned.
                if (tag != null) {
                    ids.add(String.valueOf(tag.getPkValue()));
                    names.add(tag.getString("name"));
                }
            }
            // Example: tags 11 "Travel" and 12 "Meals" give {"11,12", "Travel,Meals"}; an invoice
            // with no tags gives two empty strings.
            classes.put(invoice.getLong("id"), new String[]{ids.toString(), names.toString()});
        }
        for (int row = 0; row < rowCount; row++) {
            Object id = model.getValue(idField, row);
            // Rows whose invoice was not loaded also get empty strings.
            String[] tags = id == null ? null : classes.get(Long.valueOf(id.toString()));
            DynamicObject rowData = model.getEntryRowEntity(entryKey, row);
            rowData.set(classField, tags == null ? "" : tags[0]);
            rowData.set(classShowField, tags == null ? "" : tags[1]);
        }
        // The values were written straight into the row entities, so the entry has to be redrawn
        // to show them.
        plugin.getView().updateView(entryKey);
    }
}
