/*
 * Turns an invoice JSON array into card rows and rebuilds a form entry from them. arrayToListMap
 * builds plain field maps whose keys carry no suffix. The caller passes a list to setInvoiceData,
 * and fillEntryEntity then clears the entry, adds one row per map and appends fieldSuffix to every
 * key. One instance therefore serves one entry of the page.
 */
package kd.imc.rim.common.h5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * H5发票卡片列表：把发票JSON填进卡片分录，分录字段名带后缀（同一页面有多个发票分录时区分）
 */
public class H5InvoiceListService {

    private final AbstractFormPlugin plugin;

    private final String entryKey;

    private final String fieldSuffix;

    /**
     * Starts empty, so calling fillEntryEntity before setInvoiceData only clears the entry.
     */
    private List<Map<String, Object>> invoiceData = new ArrayList<>();

    public H5InvoiceListService(AbstractFormPlugin plugin, String entryKey, String fieldSuffix) {
        this.plugin = plugin;
        this.entryKey = entryKey;
        this.fieldSuffix = fieldSuffix;
    }

    /**
     * 发票JSON转为卡片行（字段名不含后缀），selected 为行的选中状态
     */
    public List<Map<String, Object>> arrayToListMap(JSONArray invoices, Boolean selected) {
        // Each JSON invoice becomes one row, and the whole invoice JSON is also kept as text in
        // invoice_info. total_amount is converted through BigDecimalUtil.
        List<Map<String, Object>> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            Map<String, Object> row = new HashMap<>(16);
            row.put("id", invoice.getLong("id"));
            row.put("serial_no", invoice.getString("serialNo"));
            row.put("invoice_info", invoice.toJSONString());
            row.put("invoice_type", invoice.getString("invoiceType"));
            row.put("invoice_no", invoice.getString("invoiceNo"));
            row.put("invoice_date", invoice.getString("invoiceDate"));
            row.put("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount")));
            // The JSON currency value is stored under the currencyid key.
            row.put("currencyid", invoice.getLong("currency"));
            row.put("saler_name", invoice.getString("salerName"));
            row.put("description", invoice.getString("description"));
            row.put("selected", selected);
            rows.add(row);
        }
        return rows;
    }

    public void setInvoiceData(List<Map<String, Object>> invoiceData) {
        this.invoiceData = invoiceData;
    }

    /**
     * 用发票数据重建分录
     */
    public void fillEntryEntity() {
        IDataModel model = plugin.getModel();
        // All existing rows are removed first, so the entry ends with exactly one row per map in
        // invoiceData.
        model.deleteEntryData(entryKey);
        for (Map<String, Object> data : invoiceData) {
            DynamicObject row = model.getEntryRowEntity(entryKey, model.createNewEntryRow(entryKey));
            for (Map.Entry<String, Object> field : data.entrySet()) {
                // For example, with suffix "_a" the key "invoice_no" is written to the field
                // "invoice_no_a".
                row.set(field.getKey() + fieldSuffix, field.getValue());
            }
        }
        plugin.getView().updateView(entryKey);
    }
}
