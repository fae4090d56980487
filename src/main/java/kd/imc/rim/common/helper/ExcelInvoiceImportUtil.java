/*
 * Maps the column labels of a tax bureau Excel export to invoice JSON field names. One table
 * covers the taxpayer info row and another covers the invoice columns.
 */
package kd.imc.rim.common.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 税局导出 Excel 的列名与发票报文字段的对应
 */
public class ExcelInvoiceImportUtil {

    /** 纳税人信息行 */
    public static final String TAXPAYER = "纳税人信息";

    private static final Map<String, String> TAXPAYER_FIELDS = new HashMap<>(4);

    private static final Map<String, String> INVOICE_FIELDS = new HashMap<>(32);

    static {
        TAXPAYER_FIELDS.put("纳税人识别号", "taxNo");
        TAXPAYER_FIELDS.put("纳税人名称", "taxName");
        TAXPAYER_FIELDS.put("税款所属期", "taxPeriod");
        // Several labels share one field. For example, 数电票号码, 缴款书号码 and 凭证号码 all map to invoiceNo,
        // so each kind of sheet fills the same key.
        String[][] invoice = {{"勾选状态", "checkFlag"}, {"发票代码", "invoiceCode"}, {"发票号码", "invoiceNo"},
            {"数电票号码", "invoiceNo"}, {"缴款书号码", "invoiceNo"}, {"凭证号码", "invoiceNo"}, {"开票日期", "invoiceDate"},
            {"填发日期", "invoiceDate"}, {"销售方纳税人识别号", "salerTaxNo"}, {"销售方纳税人名称", "salerName"},
            {"购买方纳税人识别号", "buyerTaxNo"}, {"购买方纳税人名称", "buyerName"}, {"金额", "invoiceAmount"},
            {"税额", "totalTaxAmount"}, {"税款金额", "totalTaxAmount"}, {"价税合计", "totalAmount"},
            {"有效抵扣税额", "effectiveTaxAmount"}, {"发票票种", "invoiceType"}, {"不抵扣原因", "notDeductibleType"}};
        for (String[] pair : invoice) {
            INVOICE_FIELDS.put(pair[0], pair[1]);
        }
    }

    private ExcelInvoiceImportUtil() {
    }

    /**
     * 列名对应的字段，type 为“纳税人信息”时取纳税人信息的字段；不认识的列名返回null
     */
    public static String invoiceCell2Name(String cellLabel, String type) {
        // Labels are trimmed before lookup, and a null label finds nothing. Any type other than
        // TAXPAYER, such as a sheet name, selects the invoice table.
        String label = cellLabel == null ? null : cellLabel.trim();
        return TAXPAYER.equals(type) ? TAXPAYER_FIELDS.get(label) : INVOICE_FIELDS.get(label);
    }
}
