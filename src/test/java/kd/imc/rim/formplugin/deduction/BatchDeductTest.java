/*
 * Covers the batch deduction config list and the batch log list. The tests run batch_deduct across
 * configs, count and open results, pass through the login check before deducting, retry logs, and
 * export results to an xlsx workbook. DATA is a format string whose first slot appends tables
 * after rim_batch_deduct and whose second adds fields to server taxpayer T1. workbook and row read
 * an exported file named in an openUrl line and render rows as pipe-joined text for the
 * assertions.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * Batch deduction: the config list and the batch log list.
 */
public class BatchDeductTest {

    /**
     * On the server, T1 is tied to account A1 and has three invoices: two with authenticateFlag 1
     * and one with 0. Config 1 covers T1 and T2, and config 2 covers T3, which the enterprise
     * table gives taxpayer_type 2.
     */
    static final String DATA = "context:{userId:'10',orgId:100},data:{bos_org:[{id:100,name:'深圳'},{id:200,name:'广州'},{id:300,name:'东莞'}],"
            + "rim_enterprise:[{org:100,tax_no:'T1',name:'深圳',dk_type:'4'},{org:200,tax_no:'T2',name:'广州'},{org:300,tax_no:'T3',taxpayer_type:'2'}],"
            + "bdm_einvoice_account:[{taxno:'T1',clientid:'A1',city:'4403'}],"
            + "rim_batch_deduct:[{id:1,name:'华南',userorg:[{taxpayer_org:100,taxpayer_tax_no:'T1',confirm_secret:'888'},{taxpayer_org:200,taxpayer_tax_no:'T2'}]},"
            + "{id:2,name:'东莞',userorg:[{taxpayer_org:300,taxpayer_tax_no:'T3'}]}]%s},"
            + "server:{taxpayers:{T1:{account:'A1',taxPeriod:'202405',confirmSecret:'888'%s},T2:{taxPeriod:'202405'},T3:{}},"
            + "invoices:[{buyerTaxNo:'T1',invoiceNo:'N1',invoiceTypeName:'专票',invoiceAmount:1000,totalTaxAmount:130,authenticateFlag:'1',taxPeriod:'202405'},"
            + "{buyerTaxNo:'T1',invoiceNo:'N2',invoiceTypeName:'专票',invoiceAmount:500,totalTaxAmount:65,effectiveTaxAmount:60,authenticateFlag:'1',taxPeriod:'202405'},"
            + "{buyerTaxNo:'T1',invoiceNo:'N3',invoiceTypeName:'专票',invoiceAmount:300,totalTaxAmount:39,authenticateFlag:'0'}]}";

    private static final String LIST = "{open:'kd.imc.rim.formplugin.deduction.BatchDeductListPlugin',form:'rim_batch_deduct',selected:[1,2]}";

    @Test
    void batchDeductWritesOneLogPerTaxNumberAndConfirmsTheStatistics() {
        // The two selected configs hold three tax numbers, giving three logs and a badge of 3.
        // T1's yxse of 190 is N1's 130 tax plus N2's effective 60, and N3, flagged 0, adds
        // nothing. T2, whose config row and server entry carry no confirm secret, stops at
        // statistics_status 2, while T1 with matching secrets 888 reaches 4.
        List<String> lines = Runs.run("{" + String.format(DATA, "", "") + ",steps:[" + LIST
                + ",{event:'operation',op:'batch_deduct'}],print:['rim_select_log']}");
        Runs.assertLine(lines, "badge view_result: 3");
        Runs.assertLine(lines, "success: 批量处理中");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T1\"", "\"operate_type\":\"9\"", "\"handle_status\":\"1\"",
                "\"statistics_status\":\"4\"", "\\\"yxse\\\":190");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T2\"", "\"statistics_status\":\"2\"", "统计表已生成，未确认。");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T3\"", "\"handle_status\":\"2\"", "小规模纳税人不支持抵扣勾选");
    }

    @Test
    void badgeCountsTheUsersBatchLogsAndViewResultOpensThem() {
        // Of the three seeded logs, only the first is both operate type 9 and created by user 10,
        // so the badge shows 1; view_result opens the log layout list filtered on that creator in
        // a new tab.
        List<String> lines = Runs.run("{" + String.format(DATA, ",rim_select_log:[{tax_no:'T1',operate_type:'9',creater:10,create_time:'2099-01-01'},"
                + "{tax_no:'T1',operate_type:'1',creater:10,create_time:'2099-01-01'},{tax_no:'T1',operate_type:'9',creater:11,create_time:'2099-01-01'}]", "")
                + ",steps:[" + LIST + ",{event:'operation',op:'refresh'},{event:'operation',op:'view_result'}]}");
        Runs.assertLine(lines, "badge view_result: 1");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_select_log_layout", "creater.id = 10", "MainNewTabPage");
    }

    @Test
    void aTaxNumberNotLoggedInOpensTheLoginCheckFirst() {
        // With sms set for T1 on the server, batch_deduct opens rim_check_login showing T1 with
        // login_status 0 rather than deducting straight away. The test then opens that dialog
        // under the batch list and clicks OK.
        List<String> lines = Runs.run("{" + String.format(DATA, "", ",sms:'1234'") + ",steps:[" + LIST
                + ",{event:'operation',op:'batch_deduct'},{open:'kd.imc.rim.formplugin.deduction.TaxNoLoginCheckPlugin',form:'rim_check_login',"
                + "parent:'rim_batch_deduct'},{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "showForm rim_check_login", "callback=tax_login_check", "\"login_status\":\"0\"", "需要登录数电账号。");
        // the deduction starts when the check dialog returns
        String all = String.join("\n", lines);
        // A missing close line gives indexOf -1 and fails the first condition; the processing tip
        // must appear after the close.
        assertTrue(all.indexOf("[rim_check_login] close") > 0 && all.indexOf("批量处理中") > all.indexOf("[rim_check_login] close"), all);
    }

    /**
     * Log 51 (T1) has handle_status 2, log 52 (T2) has status 1 with stored statistics for one
     * invoice type, and log 53 is for T9, which no config covers.
     */
    private static final String LOGS = ",rim_select_log:[{id:51,tax_no:'T1',org:100,operate_type:'9',handle_status:'2'},"
            + "{id:52,tax_no:'T2',org:200,operate_type:'9',handle_status:'1',statistics_status:'2',tax_period:'2024-05-01',"
            + "result_json_tag:'{\"tjxx\":[{\"fplx\":\"专票\",\"fs\":1,\"je\":2000,\"se\":260,\"yxse\":260}],\"taxPeriod\":\"202405\"}'},"
            + "{id:53,tax_no:'T9',org:100,operate_type:'9',handle_status:'3'}]";

    private static final String LOG_LIST = "{open:'kd.imc.rim.formplugin.deduction.BatchDeductLogListPlugin',form:'rim_select_log',selected:[51,52,53]}";

    @Test
    void logListShowsBatchLogsOnlyAndRetriesThem() {
        // Opening the log list directly is cancelled, and setFilter restricts it to operate_type
        // 9. Retry brings log 51 to status 1 with statistics 4, and marks log 53 as status 2 with
        // the no-config message.
        List<String> lines = Runs.run("{" + String.format(DATA, LOGS, "") + ",steps:[" + LOG_LIST
                + ",{event:'lifecycle',method:'setFilter'},{event:'itemClick',key:'stop'},{event:'itemClick',key:'retry'}],print:['rim_select_log']}");
        Runs.assertLine(lines, "open cancelled");
        Runs.assertLine(lines, "list filters: [operate_type = 9]");
        Runs.assertLine(lines, "tip: 操作成功");
        Runs.assertLine(lines, "success: 处理完成");
        Runs.assertLine(lines, "\"id\":51", "\"handle_status\":\"1\"", "\"statistics_status\":\"4\"");
        Runs.assertLine(lines, "\"id\":53", "\"handle_status\":\"2\"", "配置不存在。");
    }

    @Test
    void exportWritesAResultSheetAndAStatisticsSheetPerConfirmedLog() throws Exception {
        // The first export, with all three logs selected, writes the workbook; clearing the
        // selection makes the second export show the select-data tip instead.
        List<String> lines = Runs.run("{" + String.format(DATA, LOGS, "") + ",steps:[" + LOG_LIST
                + ",{event:'operation',op:'export_batch_deduct'},{event:'select',rows:[]},{event:'operation',op:'export_batch_deduct'}]}");
        Runs.assertLine(lines, "tip: 请先选择需要操作的数据。");
        try (XSSFWorkbook wb = workbook(lines)) {
            // Only log 52 carries statistics, so the book holds the result sheet plus one
            // statistics sheet, whose name carries log 52's org name and its sequence number 2
            // from the result sheet.
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("批量抵扣操作结果", wb.getSheetName(0));
            assertEquals("2|202405|广州|T2|处理成功|已创建未确认", row(wb.getSheetAt(0), 2));
            assertEquals("3||深圳|T9|处理中|", row(wb.getSheetAt(0), 3));
            assertEquals("广州统计表2。", wb.getSheetName(1));
            assertEquals("专票|1|2000|260|260", row(wb.getSheetAt(1), 4));
            assertEquals("合计|1|2000|260|260", row(wb.getSheetAt(1), 5));
        }
    }

    /**
     * Opens the file whose URI follows the first "openUrl: " marker (9 characters long) and throws
     * an AssertionError listing all lines when none exists.
     */
    public static XSSFWorkbook workbook(List<String> lines) throws Exception {
        for (String line : lines) {
            if (line.contains("openUrl: ")) {
                try (InputStream in = Files.newInputStream(Paths.get(URI.create(line.substring(line.indexOf("openUrl: ") + 9))))) {
                    return new XSSFWorkbook(in);
                }
            }
        }
        throw new AssertionError("no file opened in\n" + String.join("\n", lines));
    }

    /**
     * Joins the formatted text of each cell in the row with "|"; the first cell gets no separator
     * because the builder is still empty.
     */
    public static String row(XSSFSheet sheet, int index) {
        StringBuilder sb = new StringBuilder();
        DataFormatter f = new DataFormatter();
        sheet.getRow(index).forEach(c -> sb.append(sb.length() == 0 ? "" : "|").append(f.formatCellValue(c)));
        return sb.toString();
    }
}
