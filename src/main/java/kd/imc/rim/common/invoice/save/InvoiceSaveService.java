/*
 * Inserts or updates one invoice message in rim_invoice. save turns each camelCase key into a
 * snake_case field with toField and keeps only fields that rim_invoice defines, except org_id,
 * invoice_type and id, which are set by rule. It then loads the existing row by invoice code and
 * number and writes the values, code, the type fixed at construction, the org and the serial
 * number before saving. notOverrideOrg marks the same message object, so it must be called before
 * save for an existing invoice to keep its org.
 */
package kd.imc.rim.common.invoice.save;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票云报文（驼峰字段名）存入发票池 rim_invoice：按发票代码+号码更新已有发票，否则新增；字段名转下划线后与实体字段对应
 */
public class InvoiceSaveService {

    /**
     * Marker key in the message; toField turns it into not_override_org, and it reaches the entity
     * only if rim_invoice has a property with that name.
     */
    private static final String NOT_OVERRIDE_ORG = "notOverrideOrg";

    /**
     * Internal type resolved in newInstance; each save writes it to invoice_type, replacing any
     * type in the message.
     */
    private final Long invoiceType;

    private InvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * 按发票云发票类型取保存服务，不支持的类型返回null
     */
    public static InvoiceSaveService newInstance(String awsInvoiceType) {
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        return invoiceType == null ? null : new InvoiceSaveService(invoiceType);
    }

    /**
     * 已在发票池的发票保留原组织，只有新增的发票用报文中的 org_id
     */
    public void notOverrideOrg(JSONObject invoice) {
        invoice.put(NOT_OVERRIDE_ORG, Boolean.TRUE);
    }

    public DynamicObject save(JSONObject invoice) {
        // A null or empty code becomes "", so the lookup and the serial number use an empty code
        // instead of null.
        String invoiceCode = StringUtils.isEmpty(invoice.getString("invoiceCode")) ? "" : invoice.getString("invoiceCode");
        Map<String, Object> values = new HashMap<>(invoice.size());
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String field = toField(entry.getKey());
            // Drops the three fields set separately below and any key with no matching rim_invoice
            // property. Example: totalAmount becomes total_amount and is kept if the entity has
            // that property.
            if (!"org_id".equals(field) && !"invoice_type".equals(field) && !"id".equals(field)
                    && EntityMetadataCache.getDataEntityType("rim_invoice").getProperty(field) != null) {
                values.put(field, entry.getValue());
            }
        }
        // Loads the fixed fields read or written below plus each copied field; the LinkedHashSet
        // drops duplicates such as invoice_code arriving from the message.
        Set<String> selects = new LinkedHashSet<>(Arrays.asList("id", "invoice_code", "invoice_type", "org", "serial_no"));
        selects.addAll(values.keySet());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("rim_invoice", String.join(",", selects),
                new QFilter[]{new QFilter("invoice_code", "=", invoiceCode),
                new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))});
        boolean isNew = saved == null;
        if (isNew) {
            saved = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            saved.set(entry.getKey(), entry.getValue());
        }
        saved.set("invoice_code", invoiceCode);
        saved.set("invoice_type", invoiceType);
        // An existing invoice keeps its org only when the marker is Boolean.TRUE; a new invoice
        // always takes org_id, even when that is absent.
        if (isNew || !Boolean.TRUE.equals(invoice.get(NOT_OVERRIDE_ORG))) {
            saved.set("org", invoice.get("org_id"));
        }
        // Set only when empty, so an existing invoice keeps its serial number. Example: code 0310
        // and number 12345678 give 031012345678.
        if (StringUtils.isEmpty(saved.getString("serial_no"))) {
            saved.set("serial_no", invoiceCode + invoice.getString("invoiceNo"));
        }
        SaveServiceHelper.save(new DynamicObject[]{saved});
        return saved;
    }

    /**
     * invoiceNo -> invoice_no
     */
    private static String toField(String key) {
        StringBuilder field = new StringBuilder();
        for (char c : key.toCharArray()) {
            // Each uppercase letter becomes an underscore plus its lowercase form: invoiceNo gives
            // invoice_no, and a leading capital gives a leading underscore, so Id gives _id.
            if (Character.isUpperCase(c)) {
                field.append('_').append(Character.toLowerCase(c));
            } else {
                field.append(c);
            }
        }
        return field.toString();
    }
}
