/*
 * Reads tax bureau Excel exports. checkFileSize limits the upload size. parseTaxFileDeduct walks
 * the first three sheets through parseSheet, checks the taxpayer number and the required fields,
 * and caches the combined invoices under the batch number. takeParsedInvoices reads that cached
 * array once and removes it. parseSheet relies on ExcelInvoiceImportUtil for the label-to-field
 * mapping and on ExcelInvoiceUploadHelper for cell text.
 */
package kd.imc.rim.common.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 税局导出 Excel 的解析。每个 sheet：第1行标题，第2行纳税人信息（名称、值成对），第3行列名，第4行起发票
 */
public class TaxInvoiceParseHelper {

    private static final String CACHE_PREFIX = "rim_tax_import_";

    /** 抵扣清单各 sheet（增值税发票、海关缴款书、代扣代缴完税凭证）的必填字段 */
    private static final String[][] MUST_FIELDS = {{"invoiceDate", "invoiceAmount", "totalTaxAmount", "invoiceType"},
        {"invoiceNo", "invoiceDate", "totalTaxAmount"}, {"invoiceNo", "invoiceDate", "salerTaxNo"}};

    /**
     * Null for the first sheet keeps the type taken from that sheet's own type column. The other
     * two sheets force the customs or withholding type.
     */
    private static final InputInvoiceTypeEnum[] SHEET_TYPES = {null, InputInvoiceTypeEnum.HGJKS, InputInvoiceTypeEnum.WITHHOLDING};

    /**
     * 文件超过 maxSize（M）时报错
     */
    public void checkFileSize(String filePath, int maxSize) throws IOException {
        long size;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            // The size is found by reading the whole stream, and IOUtils.consume returns the
            // number of bytes read.
            size = IOUtils.consume(in);
        }
        // maxSize is in megabytes and is widened to long before multiplying. For example, 10 gives
        // 10485760 bytes, and a file of exactly that size passes.
        if (size > maxSize * 1024L * 1024L) {
            throw new MsgException("0005", String.format(ResManager.loadKDString("文件不能超过%sM。", "TaxInvoiceParseHelper_0",
                    "imc-rim-common"), maxSize));
        }
    }

    /**
     * 解析抵扣/不抵扣清单：纳税人须是所选组织（taxNoInput），必填字段齐全；解析结果按批次号暂存，供后台引入
     */
    public void parseTaxFileDeduct(String batchNo, File tempFile, JSONObject fileParam) throws IOException {
        JSONArray invoices = new JSONArray();
        // The workbook is opened read-only from the temp file with no password.
        try (Workbook workbook = WorkbookFactory.create(tempFile, null, true)) {
            for (int i = 0; i < workbook.getNumberOfSheets() && i < MUST_FIELDS.length; i++) {
                JSONObject sheet = parseSheet(workbook.getSheetAt(i));
                // Sheets without invoice rows are skipped before the tax number check, so an empty
                // sheet cannot fail the file.
                if (sheet.getJSONArray("invoices").isEmpty()) {
                    continue;
                }
                // fileParam must carry taxNoInput. The first non-empty sheet whose taxpayer number
                // differs rejects the whole file.
                if (!fileParam.getString("taxNoInput").equals(sheet.getString("taxNo"))) {
                    throw new MsgException("0002", String.format(ResManager.loadKDString("文件的纳税人识别号%1$s与所选组织的税号%2$s不一致。",
                            "TaxInvoiceParseHelper_1", "imc-rim-common"), sheet.getString("taxNo"), fileParam.getString("taxNoInput")));
                }
                for (Object o : sheet.getJSONArray("invoices")) {
                    JSONObject invoice = (JSONObject) o;
                    for (String field : MUST_FIELDS[i]) {
                        if (StringUtils.isEmpty(invoice.getString(field))) {
                            // Checking stops at the first missing field, which is reported with
                            // the 1-based sheet, the Excel row and the field key, for example
                            // sheet 2, row 5, invoiceNo.
                            throw new MsgException("0005", String.format(ResManager.loadKDString("第%1$s个sheet第%2$s行的%3$s不能为空。",
                                    "TaxInvoiceParseHelper_2", "imc-rim-common"), i + 1, invoice.get("rowNo"), field));
                        }
                    }
                    if (SHEET_TYPES[i] != null) {
                        // Runs after the required-field check, so on the customs and withholding
                        // sheets the forced type replaces any type read from the sheet.
                        invoice.put("invoiceType", SHEET_TYPES[i].getAwsType());
                    }
                    invoices.add(invoice);
                }
            }
        }
        // Rejects the file when every sheet was empty.
        if (invoices.isEmpty()) {
            throw new MsgException("0003", ResManager.loadKDString("文件中没有发票数据。", "TaxInvoiceParseHelper_3", "imc-rim-common"));
        }
        // The array is stored as a JSON string under rim_tax_import_ plus the batch number, with
        // timeout 86400.
        CacheHelper.put(CACHE_PREFIX + batchNo, invoices.toJSONString(), 86400);
    }

    /**
     * 取出批次暂存的解析结果（取后删除）
     */
    public static JSONArray takeParsedInvoices(String batchNo) {
        String cache = CacheHelper.get(CACHE_PREFIX + batchNo);
        // Reading and then removing the entry makes each batch usable once. A missing or expired
        // entry gives an empty array.
        CacheHelper.remove(CACHE_PREFIX + batchNo);
        return cache == null ? new JSONArray() : JSON.parseArray(cache);
    }

    /**
     * 解析一个 sheet：taxNo、taxName、invoices（每行一张，带 Excel 行号 rowNo，票种名称换成发票云类型）
     */
    public static JSONObject parseSheet(Sheet sheet) {
        JSONObject result = new JSONObject();
        Row taxpayer = sheet.getRow(1);
        // Row index 1 holds label/value pairs, so cells are read two at a time, with the label in
        // column i and its value in column i+1. Unknown labels are skipped.
        for (int i = 0; taxpayer != null && i < taxpayer.getLastCellNum(); i += 2) {
            String field = ExcelInvoiceImportUtil.invoiceCell2Name(
                    ExcelInvoiceUploadHelper.getStringValueFromCell(taxpayer.getCell(i)), ExcelInvoiceImportUtil.TAXPAYER);
            if (field != null) {
                result.put(field, ExcelInvoiceUploadHelper.getStringValueFromCell(taxpayer.getCell(i + 1)));
            }
        }
        JSONArray invoices = new JSONArray();
        Row head = sheet.getRow(2);
        // Rows from index 3 onward are data. Without a header row at index 2, no invoices are
        // read.
        for (int r = 3; head != null && r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            JSONObject invoice = new JSONObject();
            for (int c = 0; row != null && c < head.getLastCellNum(); c++) {
                String field = ExcelInvoiceImportUtil.invoiceCell2Name(
                        ExcelInvoiceUploadHelper.getStringValueFromCell(head.getCell(c)), sheet.getSheetName());
                String value = ExcelInvoiceUploadHelper.getStringValueFromCell(row.getCell(c));
                if (field != null && !value.isEmpty()) {
                    invoice.put(field, value);
                }
            }
            if (!invoice.isEmpty()) {
                // A type name that matches an enum is replaced by its cloud type. An unmatched
                // name stays as written.
                for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
                    if (type.getName().equals(invoice.getString("invoiceType"))) {
                        invoice.put("invoiceType", type.getAwsType());
                    }
                }
                // rowNo is the 1-based Excel row, so r = 3 is stored as 4.
                invoice.put("rowNo", r + 1);
                invoices.add(invoice);
            }
        }
        result.put("invoices", invoices);
        return result;
    }
}
