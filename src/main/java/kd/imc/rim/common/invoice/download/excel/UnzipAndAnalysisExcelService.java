/*
 * Imports invoice spreadsheets from attachment URLs. analysisExcel opens each URL, unpacks zip
 * archives into named byte arrays, and passes every file to importFile. importFile parses all
 * sheets through parse, checks the taxpayer against the configuration, and records the invoices
 * through InvoiceDownHelper. importFile appends to shared lists of batch numbers and messages,
 * which analysisExcel turns into the summary.
 */
package kd.imc.rim.common.invoice.download.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.TaxInvoiceParseHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 导入税局导出的发票 Excel（可打包为 zip）：每个 Excel 为一条单据，纳税人须是下载配置中的纳税人；
 * 发票记入下载台账（一个文件一个批次），纳税人为购方的发票存入发票池
 */
public class UnzipAndAnalysisExcelService {

    private static final Log LOGGER = LogFactory.getLog(UnzipAndAnalysisExcelService.class);

    private UnzipAndAnalysisExcelService() {
    }

    /**
     * @return total 单据数，success 导入成功的单据数，successNum 导入的发票数，message 失败原因（分行），batchNos 批次号（逗号分隔）
     */
    public static JSONObject analysisExcel(Object[] urls, DynamicObjectCollection userorgs) {
        // Maps each configured taxpayer tax number to its org; a repeated tax number keeps the
        // last org.
        Map<String, Long> taxNoOrgs = new HashMap<>(userorgs.size());
        for (DynamicObject userorg : userorgs) {
            taxNoOrgs.put(userorg.getString("taxpayer_tax_no"), DynamicObjectUtil.getDynamicObjectLongValue(userorg.get("taxpayer_org")));
        }
        JSONObject result = new JSONObject();
        List<String> messages = new ArrayList<>(2);
        List<String> batchNos = new ArrayList<>(2);
        int total = 0;
        int successNum = 0;
        for (Object url : urls) {
            String path = (String) url;
            // The file name is the text after the last slash. It is used for type checks and
            // messages.
            String name = path.substring(path.lastIndexOf('/') + 1);
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                // Keyed by name, so two zip entries with the same name keep only the last one
                // read.
                Map<String, byte[]> files = new HashMap<>(4);
                // A .zip ending in any letter case marks an archive. Directory entries are
                // skipped, and other entries keep their full path as their name.
                if (name.toLowerCase().endsWith(".zip")) {
                    ZipArchiveInputStream zip = new ZipArchiveInputStream(in);
                    for (ZipArchiveEntry entry = zip.getNextZipEntry(); entry != null; entry = zip.getNextZipEntry()) {
                        if (!entry.isDirectory()) {
                            // toByteArray on the zip stream reads only the current entry's data
                            // before the next entry is fetched.
                            files.put(entry.getName(), IOUtils.toByteArray(zip));
                        }
                    }
                } else {
                    files.put(name, IOUtils.toByteArray(in));
                }
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    // total counts files, not URLs: a zip holding three spreadsheets adds 3.
                    total++;
                    successNum += importFile(file.getKey(), file.getValue(), taxNoOrgs, batchNos, messages);
                }
            } catch (IOException e) {
                LOGGER.error("读取税局发票文件失败" + path, e);
                total++;
                messages.add(String.format(ResManager.loadKDString("文件%s读取失败。", "UnzipAndAnalysisExcelService_0",
                        "imc-rim-common"), name));
            }
        }
        result.put("total", total);
        // success counts imported files, because importFile adds one batch number for each file
        // that succeeds.
        result.put("success", batchNos.size());
        result.put("successNum", successNum);
        result.put("message", String.join(ViewUtil.LINE_SEPARATOR, messages));
        result.put("batchNos", String.join(",", batchNos));
        return result;
    }

    /**
     * 导入一个 Excel 的全部 sheet：成功时追加批次号，返回导入的发票数；失败时追加原因，返回0
     */
    private static int importFile(String name, byte[] content, Map<String, Long> taxNoOrgs, List<String> batchNos, List<String> messages) {
        String error = null;
        List<JSONObject> sheets = new ArrayList<>(2);
        // Only names ending in .xlsx or .xls are parsed; any other file fails without parsing.
        if (!name.toLowerCase().endsWith(".xlsx") && !name.toLowerCase().endsWith(".xls")) {
            error = String.format(ResManager.loadKDString("文件%s不是Excel文件。", "UnzipAndAnalysisExcelService_1", "imc-rim-common"), name);
        } else {
            error = parse(name, content, sheets);
        }
        // The taxpayer comes from the first sheet only; the other sheets' tax numbers are not
        // checked.
        String taxNo = sheets.isEmpty() ? null : sheets.get(0).getString("taxNo");
        JSONArray invoices = new JSONArray();
        for (JSONObject sheet : sheets) {
            invoices.addAll(sheet.getJSONArray("invoices"));
        }
        // The configuration check comes before the empty check, so a file with an unknown taxpayer
        // reports that even when it has no invoices.
        if (error == null && !taxNoOrgs.containsKey(taxNo)) {
            error = String.format(ResManager.loadKDString("文件%1$s的纳税人%2$s不在当前下载配置中。", "UnzipAndAnalysisExcelService_3",
                    "imc-rim-common"), name, taxNo);
        } else if (error == null && invoices.isEmpty()) {
            error = String.format(ResManager.loadKDString("文件%s中没有发票数据。", "UnzipAndAnalysisExcelService_4", "imc-rim-common"), name);
        }
        if (error != null) {
            messages.add(error);
            return 0;
        }
        // One batch number is used per file and shared by the invoices of all its sheets.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Every invoice gets an account row, but only those whose buyerTaxNo equals the file's
            // taxpayer go into the pool.
            InvoiceDownHelper.saveDownInvoice(batchNo, taxNo, taxNoOrgs.get(taxNo), taxNo.equals(invoice.getString("buyerTaxNo")), invoice);
        }
        batchNos.add(batchNo);
        return invoices.size();
    }

    private static String parse(String name, byte[] content, List<JSONObject> sheets) {
        // WorkbookFactory detects the format from the content, so .xls and .xlsx both parse from
        // the same bytes.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(content))) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                sheets.add(TaxInvoiceParseHelper.parseSheet(workbook.getSheetAt(i)));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("解析税局发票文件失败" + name, e);
            return String.format(ResManager.loadKDString("文件%s解析失败，请使用税局导出的发票文件。", "UnzipAndAnalysisExcelService_2",
                    "imc-rim-common"), name);
        }
        return null;
    }
}
