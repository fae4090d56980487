/*
 * Builds an Excel export of invoices and works through the queued rim export requests of the
 * download center. dealSync rebuilds each request's query from the record: invoice ids from the
 * detail rows plus serialized filters. It then calls buildXSSFWorkbook, which loads rim_invoice
 * with the columns from getFields. The workbook gets one header row and one row per invoice, and
 * for type export a second sheet with one row per invoice item. Cell values come from value and
 * headers from captions, and writeRow turns each list into a sheet row. dealSync uploads the bytes
 * and sets the record to state 2, or to state 3 on any runtime failure.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 发票导出：列取导出模板（rim_export_config，按用户和发票类型），没有时用默认列；export 另有明细页，export_head 不含明细
 */
public class InvoiceExportService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceExportService.class);

    /**
     * Column keys used when getFields finds no configuration; their order here is the column order
     * of the invoice sheet.
     */
    public static final String DEFAULT_FIELDS = "invoice_type,invoice_code,invoice_no,invoice_date,saler_name,saler_tax_no,"
            + "buyer_name,buyer_tax_no,invoice_amount,total_tax_amount,total_amount,expense_status";

    private static final String[] ITEM_FIELDS = {"goods_name", "specification", "unit", "num", "unit_price", "detail_amount",
        "tax_rate", "tax_amount"};

    public byte[] buildXSSFWorkbook(String queryType, String invoiceType, String type, Object[] pks, List<QFilter> filters,
            Long userId) {
        // The caller's filters are copied into a new list, so adding the id filter never changes
        // the list passed in; a null list counts as no filters.
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : filters);
        // The id filter is always added, so only the given primary keys can be exported, and any
        // other filter only narrows that set.
        all.add(new QFilter("id", "in", pks));
        String[] fields = getFields(invoiceType, userId).split(",");
        // id and invoice_no are always selected because the detail sheet reads invoice_no from
        // each invoice; the linked set drops a key listed twice, such as invoice_no coming back
        // from the column config, and keeps first-seen order.
        Set<String> selects = new LinkedHashSet<>(Arrays.asList("id", "invoice_no"));
        selects.addAll(Arrays.asList(fields));
        if ("export".equals(type)) {
            Arrays.stream(ITEM_FIELDS).forEach(field -> selects.add("items." + field));
        }
        // Ordering by id fixes the row order of both sheets.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", String.join(",", selects),
                all.toArray(new QFilter[0]), "id");
        DynamicObjectType invoiceEntity = EntityMetadataCache.getDataEntityType("rim_invoice");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("发票");
            writeRow(sheet, 0, captions(invoiceEntity, fields));
            for (int i = 0; i < invoices.length; i++) {
                List<Object> values = new ArrayList<>(fields.length);
                for (String field : fields) {
                    values.add(value(invoiceEntity, invoices[i], field));
                }
                writeRow(sheet, i + 1, values);
            }
            if ("export".equals(type)) {
                Sheet items = workbook.createSheet("明细");
                DynamicObjectType itemEntity = ((EntryProp) invoiceEntity.getProperty("items")).getDynamicCollectionItemPropertyType();
                List<Object> head = captions(itemEntity, ITEM_FIELDS);
                // The detail sheet starts with the invoice number, so its caption is inserted at
                // index 0 ahead of the eight item captions, giving nine columns.
                head.add(0, captions(invoiceEntity, new String[]{"invoice_no"}).get(0));
                writeRow(items, 0, head);
                // r runs across all invoices, so the items of the second invoice continue below
                // those of the first; an invoice without items adds no row.
                int r = 1;
                for (DynamicObject invoice : invoices) {
                    for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                        List<Object> values = new ArrayList<>(ITEM_FIELDS.length + 1);
                        values.add(invoice.getString("invoice_no"));
                        for (String field : ITEM_FIELDS) {
                            values.add(value(itemEntity, item, field));
                        }
                        writeRow(items, r++, values);
                    }
                }
            }
            workbook.write(out);
            LOGGER.info("发票导出" + queryType + "/" + invoiceType + "：" + invoices.length + "张");
            return out.toByteArray();
        } catch (IOException e) {
            // Rethrown unchecked so that dealSync's RuntimeException handler marks the request as
            // failed.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 处理下载中心排队的导出（handlestate 1、file_type 1）：生成文件放入附件服务，回写 fileurl 和处理结果
     */
    public void dealSync() {
        QFilter queued = new QFilter("handlestate", "=", "1").and("file_type", "=", "1").and("appid", "=", "rim");
        for (DynamicObject center : BusinessDataServiceHelper.load("bdm_download_center", "", new QFilter[]{queued})) {
            DynamicObjectCollection details = center.getDynamicObjectCollection("invoice_detail");
            if (details.isEmpty()) {
                // A request without detail rows has nothing to export and is neither changed nor
                // saved, so it stays queued.
                continue;
            }
            try {
                // exp_param holds queryType|invoiceType|type; the pipe is escaped because split
                // takes a regular expression.
                String[] param = center.getString("exp_param").split("\\|");
                // Each detail's serial_no is parsed as a Long and used as a primary key; a
                // non-numeric value throws NumberFormatException, which the catch below turns into
                // state 3.
                Object[] pks = details.stream().map(d -> Long.valueOf(d.getString("serial_no"))).toArray();
                List<QFilter> filters = new ArrayList<>(8);
                JSONArray tag = JSONArray.parseArray(center.getString("qfilter_tag"));
                // qfilter_tag is a JSON array of serialized filters; when it is absent the loop
                // runs zero times and only the id filter applies.
                for (int i = 0; tag != null && i < tag.size(); i++) {
                    filters.add(QFilter.fromSerializedString(tag.getString(i)));
                }
                byte[] bytes = buildXSSFWorkbook(param[0], param[1], param[2], pks, filters, center.getLong("applicant"));
                String path = "rim/export/" + center.getPkValue() + "/" + center.getString("filename");
                center.set("fileurl", FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(bytes)));
                center.set("handlestate", "2");
                details.forEach(d -> d.set("deal_result", "1"));
            } catch (RuntimeException e) {
                LOGGER.error("下载中心导出失败" + center.getPkValue(), e);
                center.set("handlestate", "3");
            }
            // Saved after either branch, so a failed request leaves the queue as state 3 instead
            // of being picked up again.
            SaveServiceHelper.save(new DynamicObject[]{center});
        }
    }

    /** 用户为该发票类型设置的导出列，没有时为默认列 */
    public static String getFields(String invoiceType, Long userId) {
        DynamicObject config = QueryServiceHelper.queryOne("rim_export_config", "fields", new QFilter[]{
            new QFilter("user", "=", userId), new QFilter("invoice_type", "=", invoiceType)});
        return config == null || config.getString("fields") == null ? DEFAULT_FIELDS : config.getString("fields");
    }

    private static List<Object> captions(DynamicObjectType entity, String[] fields) {
        List<Object> captions = new ArrayList<>(fields.length);
        for (String field : fields) {
            DynamicProperty p = entity.getProperty(field);
            // A key with no property or no display name is written as the raw key, so an unknown
            // configured column still gets a header.
            captions.add(p == null || p.getDisplayName() == null ? field : p.getDisplayName().getLocaleValue());
        }
        return captions;
    }

    /** 显示值：下拉取名称、发票类型取类型名、基础资料取名称、日期 yyyy-MM-dd */
    private static Object value(DynamicObjectType entity, DynamicObject obj, String field) {
        Object v = obj.get(field);
        DynamicProperty p = entity.getProperty(field);
        // The checks run in this order, so a combo value is mapped through its combo item before
        // the invoice_type case or the base-data name is tried.
        if (p instanceof ComboProp && v != null) {
            return ((ComboProp) p).getItemByName(v.toString());
        }
        if ("invoice_type".equals(field) && v != null) {
            return InputInvoiceTypeEnum.getInvoiceType(obj.getLong(field)).getName();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("name");
        }
        return v instanceof Date ? DateUtils.format((Date) v) : v;
    }

    private static void writeRow(Sheet sheet, int index, List<Object> values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.size(); i++) {
            Cell cell = row.createCell(i);
            Object v = values.get(i);
            if (v instanceof BigDecimal) {
                // BigDecimal amounts become numeric cells through doubleValue; every other value
                // becomes text, and null becomes an empty string.
                cell.setCellValue(((BigDecimal) v).doubleValue());
            } else {
                cell.setCellValue(v == null ? "" : v.toString());
            }
        }
    }
}
