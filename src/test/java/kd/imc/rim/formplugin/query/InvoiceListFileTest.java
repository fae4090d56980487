/*
 * Exercises the invoice list's file features: export, export templates, file and attachment
 * downloads, tax-source files and the Excel import. Each scenario runs through
 * InvoiceListOperateTest.run with STORED as the file store. Small files come back as an openUrl
 * line read from LocalCaches.TEMP_FILES; large jobs go to a bdm_download_center record whose
 * fileurl is read from the attachment file service. value, field, entries and rows turn those
 * lines and files into comparable strings and lists.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.LocalCaches;
import kd.imc.rim.Runs;

/**
 * The invoice list's files: export, file downloads and the full-pool import.
 */
class InvoiceListFileTest {

    /**
     * S1 has a pdf, an xml, an original filename and attachment 51. S2 has a pdf, an ofd and a
     * tax_xml. S3 has only a tax_pdf. The "-" separator appears in names such as
     * 00000001-011001900111.
     */
    private static final String FILES = "rim_invoice_file:[{serial_no:'S1',original_filename:'a.pdf',pdf_url:'inv/S1.pdf',xml_url:'inv/S1.xml'},"
            + "{serial_no:'S2',pdf_url:'inv/S2.pdf',ofd_url:'inv/S2.ofd',tax_xml_url:'tax/S2.xml'},{serial_no:'S3',tax_pdf_url:'tax/S3.pdf'}],"
            + "rim_attach:[{id:51,attach_url:'att/a1.txt',original_name:'合同.txt'}],rim_attach_relation:[{attach_id:'51',relation_id:'S1'}],"
            + "rim_sys_param:[{org:0,key:'invoicenameseparator',value:'-'}],";

    /**
     * Storage paths mapped to file contents. A path missing here, such as inv/gone.pdf, makes the
     * attachment download fail.
     */
    private static final String STORED = "files:{'inv/S1.pdf':'%PDF-1.4 S1','inv/S1.xml':'<?xml version=\"1.0\"?><S1/>','inv/S2.pdf':'%PDF-1.4 S2',"
            + "'inv/S2.ofd':'PK S2','tax/S2.xml':'<?xml version=\"1.0\"?><S2/>','tax/S3.pdf':'%PDF-1.4 tax S3','att/a1.txt':'contract'},";

    /**
     * data is spliced into InvoiceListOperateTest's fixture, and print is the raw, already-quoted
     * list of entities to print.
     */
    private static List<String> run(String data, String steps, String print) {
        return InvoiceListOperateTest.run(data, STORED, steps, print);
    }

    /**
     * Opens the ticket_pool list for a type and a selection, ending with a comma so steps can
     * follow.
     */
    private static String list(String invoiceType, String selected) {
        return "{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',caption:'专票',params:{querytype:'ticket_pool',"
                + "invoicetype:'" + invoiceType + "'},selected:[" + selected + "]},";
    }

    /**
     * Returns the trimmed text after prefix on the first line containing it. When no line matches,
     * it fails with every line in the message, so a later file read never gets null.
     */
    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.contains(prefix)) {
                return line.substring(line.indexOf(prefix) + prefix.length()).trim();
            }
        }
        throw new AssertionError("no " + prefix + " in " + lines);
    }

    /**
     * Takes the first printed line of entity and cuts out a quoted string value. The +4 skips the
     * two quotes, the colon and the opening quote: for "fileurl" (7 characters) the start is the
     * match index plus 11. Non-string values cannot be read this way.
     */
    private static String field(List<String> lines, String entity, String name) {
        String line = value(lines, entity + ":");
        int at = line.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return line.substring(at, line.indexOf('"', at));
    }

    /** Entry names (nested zips as "outer/inner") of a zip. */
    private static List<String> entries(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // The current entry must be read fully into memory before recursing, since the
                // nested zip is parsed from these bytes and the next getNextEntry skips whatever
                // is left.
                byte[] bytes = IOUtils.toByteArray(zip);
                names.add(e.getName());
                if (e.getName().endsWith(".zip")) {
                    for (String inner : entries(new ByteArrayInputStream(bytes))) {
                        names.add(e.getName() + "/" + inner);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Joins each row's cells with a trailing "|". Row iteration skips cells never created, and
     * numeric cells print as 100.0.
     */
    private static List<String> rows(InputStream in, int sheet) throws IOException {
        List<String> rows = new ArrayList<>();
        try (Workbook wb = new XSSFWorkbook(in)) {
            for (Row row : wb.getSheetAt(sheet)) {
                StringBuilder sb = new StringBuilder();
                row.forEach(c -> sb.append(c.toString()).append('|'));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    @Test
    void exportBuildsTheWorkbookOfTheSelectedInvoices() throws IOException {
        // export and export_head both open a URL, and value takes the first, the full export. Its
        // sheet 0 holds a header and two invoices, and sheet 1 their detail lines.
        List<String> lines = run("", list("3", "1,2") + "{event:'itemClick',key:'export',op:'export'},"
                + "{event:'itemClick',key:'export_head',op:'export_head'}", "");
        // The same temp file is opened twice, once per sheet.
        List<String> rows = rows(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:")), 0);
        assertEquals("发票类型|发票代码|发票号码|开票日期|销方名称|销方税号|购方名称|购方税号|金额|税额|价税合计|报销状态|", rows.get(0));
        assertEquals("增值税专用发票|011001900111|00000001|2024-05-10|甲公司|||T1|100.0|13.0|113.0|未用|", rows.get(1));
        assertEquals(3, rows.size());
        assertEquals("00000001|办公用品|||2.0|0.0|100.0|13%|13.0|", rows(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:")), 1).get(1));
        Runs.assertLine(lines, "openUrl: ", "%E4%B8%8D%E5%90%AB%E6%98%8E%E7%BB%86.xlsx");
    }

    @Test
    void largeExportGoesThroughTheDownloadCenter() throws IOException {
        // 5001 invoices built inline push export_head into a confirm and the download center. The
        // file is expected to hold 5002 rows: one header and one row per invoice.
        StringBuilder invoices = new StringBuilder("rim_invoice:[");
        for (int i = 1; i <= 5001; i++) {
            invoices.append(i == 1 ? "" : ",").append("{id:").append(i).append(",invoice_type:3,invoice_no:'").append(i).append("',org:100}");
        }
        List<String> lines = Runs.run("{" + InvoiceListOperateTest.BASE + InvoiceListOperateTest.GRANT + invoices + "]},steps:["
                + list("3", "") + "{event:'itemClick',key:'export_head',op:'export_head'},{event:'confirmCallBack',result:'Yes'}],"
                + "print:['bdm_download_center']}");
        Runs.assertLine(lines, "confirm[export_head] YesNo: 发票数据导出处理中");
        Runs.assertLine(lines, "showForm bos_list billFormId=bdm_download_center");
        Runs.assertLine(lines, "bdm_download_center:", "\"handlestate\":\"2\"", "\"exp_param\":\"ticket_pool|3|export_head\"");
        assertEquals(5002, rows(FileServiceFactory.getAttachmentFileService().getInputStream(
                field(lines, "bdm_download_center", "fileurl")), 0).size());
    }

    @Test
    void exportTemplatePicksTheColumns() throws IOException {
        // The config dialog opens with the default field list. Closing with invoice_no and org
        // saves a two-column template that the export then uses. Closing with an empty list is
        // refused.
        List<String> lines = run("", list("3", "1") + "{event:'itemClick',key:'export_config'},"
                + InvoiceListOperateTest.closed("export_config", "['invoice_no','org']") + "{event:'itemClick',key:'export',op:'export'},"
                + InvoiceListOperateTest.closed("export_config", "[]"), "");
        Runs.assertLine(lines, "showForm rim_export_config", "\"fields\":\"invoice_type,invoice_code,invoice_no");
        Runs.assertLine(lines, "success: 导出模板设置成功。");
        Runs.assertLine(lines, "tip: 请至少选择一列。");
        assertEquals("00000001|总公司|", rows(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:")), 0).get(1));
    }

    @Test
    void downloadZipsTheChosenFileTypesNamedByRule() throws IOException {
        // Choosing pdf and xml yields one zip per invoice. S1 is named "number-code"; S2 and S3
        // use 20-digit numbers, and their xml and pdf exist in FILES only under tax_ paths.
        // Choosing image_url then finds no file.
        List<String> lines = run(FILES, list("3", "1,2,3") + "{event:'itemClick',key:'download_invoice',op:'download_invoice'},"
                + InvoiceListOperateTest.closed("download_invoice", "'pdf_url,xml_url'") + InvoiceListOperateTest.closed("download_invoice", "'image_url'"), "");
        Runs.assertLine(lines, "showForm rim_get_filetype Modal callback=download_invoice");
        Runs.assertLine(lines, "confirm[download_invoice] OK: 成功导出发票[3]份，未导出发票[0]份");
        Runs.assertLine(lines, "tip: 没有可下载的文件");
        assertEquals("[00000001-011001900111.zip, 00000001-011001900111.zip/00000001-011001900111.pdf, 00000001-011001900111.zip/"
                + "00000001-011001900111.xml, 24110000000000000002.zip, 24110000000000000002.zip/24110000000000000002.pdf, 24110000000000000002.zip/"
                + "24110000000000000002.xml, 24110000000000000003.zip, 24110000000000000003.zip/24110000000000000003.pdf]",
                entries(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:"))).toString());
    }

    @Test
    void manyInvoicesAreZippedByTheDownloadCenter() throws IOException {
        // Eleven ids (1 to 11) are selected, and both download buttons then ask first and go
        // through the download center's v1 list.
        StringBuilder ids = new StringBuilder("1,2,3");
        for (int i = 4; i <= 11; i++) {
            ids.append(',').append(i);
        }
        List<String> lines = run(FILES, list("3", ids.toString()) + "{event:'itemClick',key:'download_inv_attach'},{event:'confirmCallBack',result:'Yes'},"
                + "{event:'itemClick',key:'download_invoice',op:'download_invoice'}," + InvoiceListOperateTest.closed("download_invoice", "'pdf_url'")
                + "{event:'confirmCallBack',result:'Yes'}", "'bdm_download_center'");
        Runs.assertLine(lines, "confirm[download_inv_attach] YesNo: 发票文件下载处理中");
        Runs.assertLine(lines, "confirm[download_invoice] YesNo: 发票文件下载处理中");
        assertEquals(2, lines.stream().filter(l -> l.contains("billFormId=bdm_download_center_v1")).count());
        Runs.assertLine(lines, "showForm bos_list billFormId=bdm_download_center_v1");
        Runs.assertLine(lines, "bdm_download_center:", "\"handlestate\":\"2\"", "\"file_type\":\"2\"");
        List<String> names = entries(FileServiceFactory.getAttachmentFileService().getInputStream(field(lines, "bdm_download_center", "fileurl")));
        assertEquals(true, names.contains("00000001-011001900111.zip/合同.txt"), names.toString());
        // Exactly three invoice zips come out, one per FILES entry, and S1's holds the related
        // attachment.
        assertEquals(3, names.stream().filter(n -> n.endsWith(".zip")).count());
    }

    @Test
    void attachmentDownloadKeepsToTheConfiguredLimit() throws IOException {
        // downFileSize "2" allows two invoices, whose zip includes S1's attachment and S2's ofd,
        // but refuses three. A pdf path absent from STORED then fails the run.
        List<String> lines = run(FILES + "rim_config:[{type:'rim_config',key:'downFileSize',value:'2'}],", list("3", "1,2")
                + "{event:'itemClick',key:'download_inv_attach'}," + list("3", "1,2,3") + "{event:'itemClick',key:'download_inv_attach'}", "");
        assertEquals("[00000001-011001900111.zip, 00000001-011001900111.zip/00000001-011001900111.pdf, 00000001-011001900111.zip/"
                + "00000001-011001900111.xml, 00000001-011001900111.zip/合同.txt, 24110000000000000002.zip, 24110000000000000002.zip/"
                + "24110000000000000002.pdf, 24110000000000000002.zip/24110000000000000002.ofd, 24110000000000000002.zip/24110000000000000002.xml]",
                entries(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:"))).toString());
        Runs.assertLine(lines, "tip: 选择记录超过2。");
        lines = run("rim_invoice_file:[{serial_no:'S1',pdf_url:'inv/gone.pdf'}],", list("3", "1") + "{event:'itemClick',key:'download_inv_attach'}", "");
        Runs.assertLine(lines, "tip: 处理失败");
    }

    @Test
    void taxSourceFilesOfDigitalInvoicesOnly() throws IOException {
        // With 2 and 3 selected, the file-type dialog returns pdf and xml, and the download center
        // zip holds S2's xml and S3's pdf. Selecting 1 and 2 then fails because invoice 1 is not a
        // digital invoice.
        List<String> lines = run(FILES, list("24", "2,3") + "{event:'itemClick',key:'download_xml',op:'download_xml'},"
                + "{event:'closedCallBack',actionId:'download_xml',returnData:{downOriginalTypes:'pdf,xml'}}," + list("24", "1,2")
                + "{event:'itemClick',key:'download_xml',op:'download_xml'}", "'bdm_download_center'");
        Runs.assertLine(lines, "showForm rim_filetype_selected Modal callback=download_xml");
        Runs.assertLine(lines, "message: 导出税局数电源文件失败。 | detail: 发票“011001900111_00000001”非数电发票");
        assertEquals("[24110000000000000002.xml, 24110000000000000003.pdf]", entries(FileServiceFactory.getAttachmentFileService()
                .getInputStream(field(lines, "bdm_download_center", "fileurl"))).toString());
    }

    @Test
    void taxFileApplicationGoesPerBuyerTaxNumber() {
        // Five invoices: N1 is type 3, N3's buyer T9 has no channel, N4 already has a tax pdf, and
        // N5's date has no time. Only N2 is applied for, logged under T1.
        List<String> lines = Runs.run("{" + InvoiceListOperateTest.BASE + InvoiceListOperateTest.GRANT
                + "rim_enterprise:[{org:100,tax_no:'T1',dk_type:'4'}],bdm_einvoice_account:[{taxno:'T1',clientid:'acc-1',city:'11'}],"
                + "rim_invoice_file:[{serial_no:'S4',tax_pdf_url:'tax/S4.pdf'}],rim_invoice:[{id:1,serial_no:'S1',invoice_type:3,invoice_no:'N1',"
                + "buyer_tax_no:'T1',invoice_date:'2024-05-10 10:00:00'},{id:2,serial_no:'S2',invoice_type:24,invoice_no:'N2',buyer_tax_no:'T1',"
                + "invoice_date:'2024-05-11 09:00:00'},{id:3,serial_no:'S3',invoice_type:23,invoice_no:'N3',buyer_tax_no:'T9',"
                + "invoice_date:'2024-05-12 09:00:00'},{id:4,serial_no:'S4',invoice_type:23,invoice_no:'N4',buyer_tax_no:'T1',"
                + "invoice_date:'2024-05-13 09:00:00'},{id:5,serial_no:'S5',invoice_type:24,invoice_no:'N5',buyer_tax_no:'T1',"
                + "invoice_date:'2024-05-14'}]},server:{taxpayers:{T1:{}}},steps:[" + list("0", "1,2,3,4,5")
                + "{event:'itemClick',key:'down_tax_file'}],print:['rim_down_log']}");
        Runs.assertLine(lines, "outside dk_file_apply: 0000");
        Runs.assertLine(lines, "message: 共5条，下载税局源文件申请成功1条", "申请失败4条", "发票“N1”非数电专票或数电普票", "购方税号“T9”的收票通道",
                "发票“N4”已下载税局文件", "发票“N5”开票日期不完整");
        Runs.assertLine(lines, "rim_down_log:", "\"tax_no\":\"T1\"", "\"inout\":\"4\"", "\"gov_status\":\"5\"");
    }

    @Test
    void importTakesOneExcelOfTheTemplateAndReportsEachRow(@TempDir File dir) throws IOException {
        // Row 0 copies the template header, row 1 is a new invoice, row 2 repeats the fixture's
        // 00000001 with only three cells, and row 3 has a bad type and number.
        File file = new File(dir, "import.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            String[][] rows = {{"发票类型", "发票代码", "发票号码", "开票日期", "销方名称", "销方税号", "购方名称", "购方税号", "金额", "税额", "价税合计", "校验码"},
                {"增值税专用发票", "011001900222", "00000011", "2024-06-01", "丁公司", "", "", "", "1000", "130", "1130", ""},
                {"增值税专用发票", "011001900111", "00000001"}, {"火车票？", "", "1"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        // download_template produces the first openUrl, so value below reads the template.
        // import_result opens the result dialog before the uploads, and the txt upload must be
        // refused.
        List<String> lines = run("", list("0", "") + "{event:'itemClick',key:'download_template'},{event:'itemClick',key:'import_result'},"
                + "{event:'upload',key:'toolbarap',name:'发票.xlsx',file:'@" + file.getAbsolutePath() + "'},{event:'upload',key:'toolbarap',name:'发票.txt',file:'text'}",
                "'rim_import_log','rim_invoice'");
        assertEquals("发票类型|发票代码|发票号码|开票日期|销方名称|销方税号|购方名称|购方税号|金额|税额|价税合计|校验码|",
                rows(LocalCaches.TEMP_FILES.getInputStream(value(lines, "openUrl:")), 0).get(0));
        Runs.assertLine(lines, "showForm rim_collect_import_result Modal callback=importResultCallback", "\"entityId\":\"rim_invoice\"");
        Runs.assertLine(lines, "success: 正在引入发票，请您耐心等候。");
        Runs.assertLine(lines, "error: 只能导入Excel文件。");
        // The import log counts the three data rows, one success, and reports rows 3 and 4 by
        // their sheet position counted from 1.
        Runs.assertLine(lines, "rim_import_log:", "\"status\":\"2\"", "\"total\":3", "\"success\":1", "第3行：发票已存在。", "第4行：发票类型或发票号码不正确。");
        // The new invoice keeps its date at midnight, stores the total as the string "1130" and
        // has check_status "0".
        Runs.assertLine(lines, "rim_invoice:", "\"invoice_no\":\"00000011\"", "\"invoice_date\":\"2024-06-01 00:00:00\"", "\"total_amount\":\"1130\"",
                "\"check_status\":\"0\"");
    }
}
