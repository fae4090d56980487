/*
 * Turns AI recognition results into RecognitionInvoice objects. For each recognised page,
 * convertRecognitionEntity follows the dotted paths in FIELDS into a flat JSON object and copies
 * the listed nested nodes unchanged. fastjson then binds the object, and null is added where
 * binding fails, so the output stays index-aligned with the input. checkNullValidate reports
 * whether a flat invoice object fills every field marked Required.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AI 识别结果字段转换：识别报文（header.basic/buyer/seller/amount）转为收票发票字段
 */
public class ConvertFieldUtil {

    private static final Log LOGGER = LogFactory.getLog(ConvertFieldUtil.class);

    /** 识别报文路径 → 发票字段 */
    private static final String[][] FIELDS = {{"pageNo", "pageNo"}, {"header.basic.invoiceNumber", "invoiceNo"},
        {"header.basic.invoiceType", "invoiceType"}, {"header.basic.invoiceSubType", "invoiceSubType"},
        {"header.basic.invoiceDate", "invoiceDate"}, {"header.basic.country", "country"},
        {"header.basic.currency", "currency"}, {"header.basic.currencyName", "currencyName"},
        {"header.buyer.name", "buyerName"}, {"header.buyer.taxNo", "buyerTaxNo"}, {"header.seller.name", "salerName"},
        {"header.seller.taxNo", "salerTaxNo"}, {"header.amount.total", "totalAmount"},
        {"header.amount.net", "invoiceAmount"}, {"header.amount.tax", "totalTaxAmount"}};

    private ConvertFieldUtil() {
    }

    /**
     * 每张识别发票转为发票对象放入 entities（转换失败的放入null）；nestedKeys 中的节点（如明细）原样带上
     */
    public static void convertRecognitionEntity(List<Object> entities, JSONArray recognitions, String[] nestedKeys) {
        for (int i = 0; i < recognitions.size(); i++) {
            JSONObject source = recognitions.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            for (String[] field : FIELDS) {
                Object value = source;
                // Steps through the path one key at a time. A missing or non-object node turns the
                // value into null instead of failing. Example: "header.amount.total" reads
                // source.header.amount.total, and gives null when there is no amount node.
                for (String key : field[0].split("\\.")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
                }
                invoice.put(field[1], value);
            }
            for (String key : nestedKeys) {
                // Copied whole; a key named items binds to the items field of RecognitionInvoice.
                invoice.put(key, source.get(key));
            }
            try {
                entities.add(invoice.toJavaObject(RecognitionInvoice.class));
            } catch (RuntimeException e) {
                LOGGER.info("识别结果转换失败：" + invoice, e);
                // null keeps positions, so entity i always comes from recognition i.
                entities.add(null);
            }
        }
    }

    /**
     * 必填字段（标注 {@link Required}）是否都有值
     */
    public static boolean checkNullValidate(JSONObject invoice, Class<?> entityClass) {
        // getFields returns public fields only; every field of RecognitionInvoice is public, so
        // each one is checked.
        for (Field field : entityClass.getFields()) {
            Object value = invoice.get(field.getName());
            // A blank or whitespace-only value fails like a missing one; a numeric 0 passes.
            if (field.isAnnotationPresent(Required.class) && (value == null || value.toString().trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /** 必填字段 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Required {
    }

    /** AI 识别的发票 */
    public static class RecognitionInvoice {
        public Integer pageNo;
        /**
         * Type, number, date and total amount are the required fields; every other field may be
         * missing.
         */
        @Required
        public String invoiceType;
        public String invoiceSubType;
        @Required
        public String invoiceNo;
        /**
         * Parsed from text with the yyyy-MM-dd pattern set on the field.
         */
        @Required
        @JSONField(format = "yyyy-MM-dd")
        public Date invoiceDate;
        @Required
        public BigDecimal totalAmount;
        public BigDecimal invoiceAmount;
        public BigDecimal totalTaxAmount;
        public String country;
        public String currency;
        public String currencyName;
        public String buyerName;
        public String buyerTaxNo;
        public String salerName;
        public String salerTaxNo;
        public JSONArray items;
    }
}
