/*
 * Queries invoices by serial number. The static loadBySerialNo methods return full invoice objects
 * of any entity, optionally within one tenant. The instance methods return rows as ordered maps:
 * rim_invoice main fields within given organisations and a tenant, serial numbers from a type's
 * detail entity, or every field of one detail row. queryMain adds the shared filters, and toMaps
 * copies the named fields of each row into a map.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 按流水号查询发票
 */
public class InvoiceQueryService {

    /** 发票主表查询返回的字段 */
    private static final String MAIN_FIELDS = "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,expense_status";

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        // Arrays.asList wraps the array without copying; the list form does the work.
        return loadBySerialNo(entity, tenantNo, Arrays.asList(serialNos));
    }

    /**
     * 按流水号加载完整的发票对象，租户号为空白时不按租户限定
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("serial_no", "in", serialNos));
        if (!StringUtils.isBlank(tenantNo)) {
            filters.add(new QFilter("tenant_no", "=", tenantNo));
        }
        // Primary keys first, then a full load by those keys, so the result holds complete objects
        // with every field.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, -1);
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * 这些组织、租户下的发票主表数据
     */
    public List<Map<String, Object>> queryBySerialNos(List<Long> orgIds, String tenantNo, List<String> serialNos) {
        // A fresh list is passed because queryMain appends its filters to the list it gets.
        return queryMain(orgIds, tenantNo, new QFilter("serial_no", "in", serialNos), new ArrayList<>());
    }

    /**
     * 这些组织、租户下该类型且满足条件的发票主表数据；流水号为空时不按流水号限定
     */
    public List<Map<String, Object>> queryBySerialNosAndFilter(List<Long> orgIds, Long invoiceTypeCode, String tenantNo,
                                                               List<String> serialNos, List<QFilter> filters) {
        // Copying leaves the caller's filter list unchanged, since queryMain appends to it.
        List<QFilter> all = new ArrayList<>(filters);
        if (serialNos != null && !serialNos.isEmpty()) {
            all.add(new QFilter("serial_no", "in", serialNos));
        }
        // The type filter is passed as the main filter and combined with the extra filters, any
        // serial filter, and the organisation and tenant filters.
        return queryMain(orgIds, tenantNo, new QFilter("invoice_type", "=", invoiceTypeCode), all);
    }

    /**
     * 该类型明细实体中满足条件的发票流水号；流水号为空时不按流水号限定
     */
    public List<Map<String, Object>> queryChildInvoiceData(Long invoiceTypeCode, List<String> serialNos, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (serialNos != null && !serialNos.isEmpty()) {
            all.add(new QFilter("serial_no", "in", serialNos));
        }
        // The detail entity is chosen by invoice type code; only serial_no is returned, one map
        // per matching row.
        return toMaps(QueryServiceHelper.query(InputInvoiceTypeEnum.getEntity(invoiceTypeCode), "serial_no",
                all.toArray(new QFilter[0])), "serial_no");
    }

    /**
     * 一张发票在其类型明细实体中的全部字段，未找到时为空Map
     */
    public Map<String, Object> queryNoVatInvoiceData(Long invoiceTypeCode, String serialNo) {
        String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeCode);
        // All fields of the detail entity as a comma-separated list, reused below for the map
        // keys.
        String fields = MetadataUtil.getFields(entity);
        DynamicObject row = QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // A new empty map when no row matches, so callers need no null check.
        return row == null ? new LinkedHashMap<>() : toMaps(Collections.singletonList(row), fields).get(0);
    }

    private static List<Map<String, Object>> queryMain(List<Long> orgIds, String tenantNo, QFilter filter, List<QFilter> filters) {
        // Appends to the given list, so callers must pass a list of their own.
        filters.add(filter);
        filters.add(new QFilter("org", "in", orgIds));
        // Unlike loadBySerialNo, the tenant filter is always added, even when tenantNo is blank.
        filters.add(new QFilter("tenant_no", "=", tenantNo));
        return toMaps(QueryServiceHelper.query("rim_invoice", MAIN_FIELDS, filters.toArray(new QFilter[0])), MAIN_FIELDS);
    }

    private static List<Map<String, Object>> toMaps(List<DynamicObject> rows, String fields) {
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys follow the order of the field list; with MAIN_FIELDS, serial_no comes first and
            // expense_status last.
            for (String field : fields.split(",")) {
                map.put(field, row.get(field));
            }
            list.add(map);
        }
        return list;
    }
}
