/*
 * Tests more deduction actions of the invoice list on the fixture built by DeductSelectTest.data
 * and its LIST template. Each test scripts list opens, item clicks, dialog submits, closing
 * callbacks and scheduled tasks. It then checks the output lines and the printed rim_invoice
 * records. The Excel test also writes an input workbook and reopens the generated result through
 * BatchDeductTest.workbook and BatchDeductTest.row.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.imc.rim.Runs;
import kd.imc.rim.formplugin.deduction.BatchDeductTest;

/**
 * The other deduction operations of the invoice list: ready-select, Excel selection,
 * agricultural confirmation, transport tax deduction and the login handlers.
 */
class DeductOperateTest {

    /**
     * Flag "0" leaves invoices 11, 12 and 21 unselected. Invoice 13 is always "0", and 31 is
     * always negative with status "3".
     */
    private static final String DATA = DeductSelectTest.data("0", "", "");

    @Test
    void readySelectChecksTheInvoicesAndTheDialogMarksThem() {
        // The first click, with 31 in the list selection, fails on its negative amount. The rows
        // 11, 13 and 21 are then chosen. The dialog is submitted once without tax_period, giving
        // the tip, then again with 2024-05-01. Invoice 13, dated 2024-06-20, is rejected with the
        // N13 message and keeps flag "0". Invoice 21 takes flag "4".
        List<String> lines = Runs.run("{" + DATA + ",steps:[" + String.format(DeductSelectTest.LIST, "3", "31")
                + ",{event:'itemClick',key:'deduction_ready_select'},{event:'select',rows:[11,13,21]},{event:'itemClick',key:'deduction_ready_select'},"
                + "{open:'kd.imc.rim.formplugin.query.DeductionReadySelectPlugin',form:'rim_batch_ready_select',parent:'rim_invoice'},"
                + "{event:'click',key:'submit'},{event:'propertyChanged',field:'tax_period',value:'2024-05-01'},{event:'click',key:'submit'}],"
                + "print:['rim_invoice']}");
        Runs.assertLine(lines, "operationResult: success=false", "44001-N31:开票金额必须大于等于0");
        Runs.assertLine(lines, "tip: 税控所属期不能为空。");
        Runs.assertLine(lines, "[rim_invoice] tip: 提交预勾选成功,部分发票数据提交失败：[44001-N13] 开票日期不得小于税款所属期");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":21", "\"authenticate_flag\":\"4\"", "\"tax_period\":\"2024-05-01 00:00:00\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":13", "\"authenticate_flag\":\"0\"");
    }

    @Test
    void readySelectCancelOnlyTakesReadySelectedInvoices() {
        // Flag "4" marks 11, 12 and 21 as ready-selected, while 13 stays "0". The first cancel,
        // over 11 and 13, fails on N13; the second, over 11 and 21, succeeds and returns 11 to
        // "0".
        List<String> lines = Runs.run("{" + DeductSelectTest.data("4", "", "") + ",steps:[" + String.format(DeductSelectTest.LIST, "3", "11,13")
                + ",{event:'itemClick',key:'deduction_ready_select_cancel'},{event:'select',rows:[11,21]},"
                + "{event:'itemClick',key:'deduction_ready_select_cancel'}],print:['rim_invoice']}");
        Runs.assertLine(lines, "operationResult: success=false", "44001-N13:只能预勾选");
        Runs.assertLine(lines, "success: 撤销预勾选成功。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":11", "\"authenticate_flag\":\"0\"");
    }

    @Test
    void excelSelectionMarksEachRowAndSubmitsTheAcceptedInvoices(@TempDir File dir) throws Exception {
        // The sheet's row 0 holds a title, row 1 the header, and rows 2 to 7 the data. The data
        // are N11 accepted, N99 unknown, N11 repeated, N12 missing the "是" flag, a skipped row,
        // and N31 red-flushed with a negative amount.
        File file = new File(dir, "select.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("发票勾选引入");
            String[][] rows = {{"是否勾选", "发票代码", "发票号码", "不抵扣原因"}, {"是", "44001", "N11", ""}, {"是", "44001", "N99", ""},
                {"是", "44001", "N11", ""}, {"", "44001", "N12", ""}, null, {"是", "44001", "N31", ""}};
            // The sheet row is i + 1 because row 0 already holds the title; a null entry leaves
            // its sheet row uncreated.
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) {
                    continue;
                }
                XSSFRow row = sheet.createRow(i + 1);
                for (int j = 0; j < 4; j++) {
                    // Empty strings create no cell at all, so N12's result row starts at the code
                    // column (see the N12 check below).
                    if (!rows[i][j].isEmpty()) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            wb.write(out);
        }
        // The first upload click yields an openUrl line. The upload is then confirmed through the
        // edit dialog, the result is requested from the list view, and a final a.txt upload must
        // be refused.
        List<String> lines = Runs.run("{" + DATA + ",steps:[" + String.format(DeductSelectTest.LIST, "0", "")
                + ",{event:'itemClick',key:'excel_select_upload'},{event:'upload',key:'toolbarap',name:'select.xlsx',file:'@" + file.getAbsolutePath()
                + "'},{open:'kd.imc.rim.formplugin.deduction.DeductEditPlugin',form:'rim_deduct_edit',parent:'rim_invoice'},{event:'click',key:'btnok'},"
                + "{view:'rim_invoice',event:'itemClick',key:'excel_select_result'},{event:'upload',key:'toolbarap',name:'a.txt',file:'x'}]}");
        Runs.assertLine(lines, "openUrl:", "%E5%A2%9E%E5%80%BC%E7%A8%8E.xlsx");
        Runs.assertLine(lines, "success: 引入成功");
        Runs.assertLine(lines, "job dispatched: 提交EXCEL引入勾选");
        Runs.assertLine(lines, "message: 查询EXCEL引入勾选结果：成功1条，失败0条。");
        Runs.assertLine(lines, "showForm rim_select_excel_result", "select.xlsx");
        Runs.assertLine(lines, "error: 只允许导入excel文件");
        // The result form's showForm line carries a "file:" path. The substring runs from "file:"
        // through ".xlsx", the +5 being the length of ".xlsx". It is wrapped as an openUrl line so
        // BatchDeductTest.workbook can open it.
        String shown = lines.stream().filter(l -> l.contains("showForm rim_select_excel_result")).findFirst().get();
        String path = shown.substring(shown.indexOf("file:"), shown.indexOf(".xlsx") + 5);
        try (XSSFWorkbook wb = BatchDeductTest.workbook(java.util.Collections.singletonList("openUrl: " + path))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // BatchDeductTest.row joins cells with "|". The header gains two result columns, and
            // an empty reason column adds nothing.
            assertEquals("是否勾选|发票代码|发票号码|不抵扣原因|引入结果|原因", BatchDeductTest.row(sheet, 1));
            assertEquals("是|44001|N11|成功", BatchDeductTest.row(sheet, 2));
            assertEquals("是|44001|N99|失败|发票不存在，请核对或重新采集。", BatchDeductTest.row(sheet, 3));
            assertEquals("是|44001|N11|失败|存在重复行，请检查并删除重复行", BatchDeductTest.row(sheet, 4));
            assertEquals("44001|N12|失败|未填写必填字段", BatchDeductTest.row(sheet, 5));
            // N31 sits on row 7 because the null entry left row 6 empty. Its reason has two
            // newline-terminated sentences, one per failed check.
            assertEquals("是|44001|N31|失败|发票44001_N31“已红冲”或“作废”，请选择“正常”或“部分红冲”状态的发票。\n发票：44001_N31开票金额必须大于或等于0。\n",
                    BatchDeductTest.row(sheet, 7));
        }
    }

    @Test
    void agricConfirmationSubmitsPerTaxNumberWhereTheChannelSupportsIt() {
        // Prepends an org-300 enterprise with tax number T3 and taxpayer_type "2" to the fixture's
        // enterprise list, so the returned S31, which has no orgId, resolves through T3.
        String data = DATA.replace("rim_enterprise:[", "rim_enterprise:[{org:300,tax_no:'T3',taxpayer_type:'2'},");
        // Of the three invoices returned by the dialog, only S11 succeeds. S21 fails because its
        // channel lacks the feature and S31 because its enterprise is small-scale. The
        // AsyncDeductSelectTask step then runs, and invoice 11 ends with agric_handle_status "1".
        List<String> lines = Runs.run("{" + data + ",steps:[{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',"
                + "params:{querytype:'agric_handle_selfproduced',invoicetype:'0'},selected:[11]},{event:'itemClick',key:'agric_handle'},"
                + "{event:'closedCallBack',actionId:'agric_handle',returnData:{invoices:[{serialNo:'S11',invoiceCode:'44001',invoiceNo:'N11',buyerTaxNo:'T1',"
                + "orgId:100,agricPrehandleType:'1'},{serialNo:'S21',invoiceCode:'44001',invoiceNo:'N21',buyerTaxNo:'T2',orgId:200,agricPrehandleType:'1'},"
                + "{serialNo:'S31',invoiceCode:'44001',invoiceNo:'N31',buyerTaxNo:'T3',agricPrehandleType:'1'}]}},"
                + "{task:'kd.imc.rim.schedule.deduction.AsyncDeductSelectTask'}],print:['rim_invoice']}");
        Runs.assertLine(lines, "showForm rim_agric_handle_edit", "caption=农产品上传确认数据编辑");
        Runs.assertLine(lines, "共3条，农产品上传确认提交成功1条", "提交失败2条", "44001_N31”企业性质为小规模纳税人", "44001_N21 当前收票通道不支持农产品处理。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":11", "\"agric_handle_status\":\"1\"");
    }

    @Test
    void transportTaxDeductionMarksOnlyTransportInvoices() {
        // Own fixture: 41 and 42 are type 13, with 42 already marked transport_deduction "1"; 43
        // is type 3. Deducting all three gives one success and two failures. Undoing with only 41
        // selected returns 41 to "0" and leaves 42 at "1".
        List<String> lines = Runs.run("{context:{userId:'10',orgId:100},data:{bos_org:[{id:100}],"
                + "bos_perm_grant:[{id:1,user:10,org:0,entity:'rim_invoice',perm_item:'*'}],rim_enterprise:[{org:100,tax_no:'T1',skssq:'202405'}],"
                + "rim_invoice:[{id:41,org:100,invoice_type:13,invoice_no:'TR41',total_tax_amount:8.26},"
                + "{id:42,org:100,invoice_type:13,invoice_no:'TR42',transport_deduction:'1'},{id:43,org:100,invoice_type:3,invoice_no:'N43'}]},"
                + "steps:[{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',params:{querytype:'taxdeduction',invoicetype:'0'},"
                + "selected:[41,42,43]},{event:'itemClick',key:'deduction_tax'},{event:'select',rows:[41]},{event:'itemClick',key:'undeduction_tax'}],"
                + "print:['rim_invoice']}");
        Runs.assertLine(lines, "message: 旅客运输税额抵扣：成功1条，失败2条。", "TR42 已抵扣。", "N43 不是旅客运输发票。");
        Runs.assertLine(lines, "message: 撤销旅客运输税额抵扣：成功1条，失败0条。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":42", "\"transport_deduction\":\"1\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":41", "\"transport_deduction\":\"0\"");
    }

    @Test
    void loginHandlerLogsEachTaxNumberInAndReportsTheFailures() {
        // T1 has an account and a server record with sms "1", T2 has no dk_type, and T3 has
        // dk_type "4" but no account. The pageCache step seeds the title and the JSON map of all
        // three tax numbers that the login handler reads. The login form opens for T1, and its
        // closing callback reports one success and two failures, naming T1 and T3.
        List<String> lines = Runs.run("{context:{userId:'10',orgId:100},data:{rim_enterprise:[{tax_no:'T1',dk_type:'4'},{tax_no:'T2'},"
                + "{tax_no:'T3',dk_type:'4'}],bdm_einvoice_account:[{taxno:'T1',clientid:'A1',city:'4403'}]},server:{taxpayers:{T1:{account:'A1',sms:'1'}}},"
                + "steps:[" + String.format(DeductSelectTest.LIST, "0", "") + ",{event:'lifecycle',method:'pageCache',values:{deduct_title:'数电登录',"
                + "deduct_tax_no:'{\"T1\":{},\"T2\":{},\"T3\":{}}'}},{event:'itemClick',key:'deduct_login'},{event:'closedCallBack',actionId:'deduct_login'}]}");
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=deduct_login", "\"taxNo\":\"T1\"");
        Runs.assertLine(lines, "message: 数电登录：成功1条，失败2条。", "税号T1：未登录数电账号", "税号T3：税号T3未配置数电账号");
    }
}
