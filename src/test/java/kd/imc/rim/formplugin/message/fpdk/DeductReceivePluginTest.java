/*
 * Calls the deduction web API through the Runs harness with an interface code, a business-system
 * code, a request id and a data string, covering readySelect, downInvoice and downFullInvoice.
 * BASE seeds org 100 with two enterprises, the main tax number with dk_type 4 and a second number
 * with taxpayer_type 2. It also seeds business system EXP without a key and ENC with secret key
 * k123, whose data is sent encrypted. call builds one webApi step, invoice builds one stored
 * invoice row, and flag reads an invoice back as "authenticate/transport". The download tests
 * describe the tax channel's taxpayers and invoices under server.
 */
package kd.imc.rim.formplugin.message.fpdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.utils.AwsFpyService;

/** The deduction API, ready-select and the two download APIs behind it. */
class DeductReceivePluginTest {
    /**
     * Main tax number, held by the dk_type 4 enterprise row of BASE.
     */
    private static final String TAX_NO = "91440300MA5TEST01";
    private static final String BASE = "context:{userId:'10',orgId:100},data:{bos_org:[{id:100,number:'ORG1'}],"
            + "rim_enterprise:[{org:100,tax_no:'" + TAX_NO + "',dk_type:'4'},{org:100,tax_no:'92440300SMALL0001',taxpayer_type:'2'}],"
            + "rim_business_system:[{number:'EXP'},{number:'ENC',secret_key:'k123'}],";

    /**
     * Single quotes inside data are escaped, so the JSON survives inside the script's
     * single-quoted string.
     */
    private static String call(String code, String system, String data) {
        return "{webApi:'kd.imc.rim.formplugin.message.fpdk.DeductReceivePlugin',params:{interfaceCode:'" + code
                + "',businessSystemCode:'" + system + "',requestId:'r1',data:'" + data.replace("'", "\\'") + "'}}";
    }

    /**
     * Every row belongs to org 100, with deduction_flag 1 and transport_deduction 0; only type,
     * date, flag and tax vary.
     */
    private static String invoice(int id, String type, String date, String flag, String tax) {
        return "{id:" + id + ",serial_no:'S" + id + "',invoice_type:" + type + ",invoice_date:'" + date + "',org:100,deduction_flag:'1',"
                + "authenticate_flag:'" + flag + "',transport_deduction:'0',total_tax_amount:" + tax + "}";
    }

    /**
     * For example, authenticate_flag 4 and transport_deduction 0 read as "4/0".
     */
    private static String flag(int id) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,transport_deduction",
                new QFilter("id", "=", (long) id).toArray());
        return row.getString("authenticate_flag") + "/" + row.getString("transport_deduction");
    }

    @Test
    void encryptedRequestIsAnsweredEncryptedAndLogged() {
        // Data is encrypted with ENC's key k123, so the plugin must decrypt the request and answer
        // encrypted.
        String data = AwsFpyService.newInstance().encrypt("{\"taxNo\":\"" + TAX_NO + "\",\"authenticateFlag\":\"1\","
                + "\"taxPeriod\":\"202403\",\"invoices\":[{\"serialNo\":\"S1\",\"deductionPurpose\":\"1\"}]}", "k123");
        List<String> lines = Runs.run("{" + BASE + "rim_invoice:[" + invoice(1, "3", "2024-03-10", "0", "13") + "]},steps:["
                + call("readySelect", "ENC", data) + "],print:['rim_api_log']}");
        // Cuts the encrypted data field out of the first output line, so it can be decrypted with
        // the same system's key.
        String answer = lines.get(0).replaceAll(".*\"data\":\"([^\"]+)\".*", "$1");
        DynamicObject system = BusinessSystemService.getBusinessSystemByCode("ENC");
        Runs.assertLine(List.of((String) BusinessSystemService.getDecryptData(system, 1, answer)), "\"success\":[{", "S1");
        // print names rim_api_log, so the harness outputs its rows; the row shows the interface
        // code and the deduction path.
        Runs.assertLine(lines, "rim_api_log", "\"interface_code\":\"readySelect\"", "\"path\":\"/app/rim/deduction\"");
        // After this single readySelect, S1's authenticate flag is 4.
        assertEquals("4/0", flag(1));
    }

    @Test
    void readySelectMarksValidInvoicesAndListsTheRest() {
        // S1 is dated in period 202403. S2 is dated April. S3 has type 25, an empty flag and tax
        // 5. S4 has negative tax. S5 has type 1. S6 is a toll invoice found by code and number,
        // and S9 is not stored.
        List<String> lines = Runs.run("{" + BASE + "rim_invoice:[" + invoice(1, "3", "2024-03-10", "0", "13") + ","
                + invoice(2, "3", "2024-04-02", "0", "13") + "," + invoice(3, "25", "2024-03-02", "", "5") + ","
                + invoice(4, "3", "2024-03-10", "0", "-13") + "," + invoice(5, "1", "2024-03-10", "0", "3") + ","
                + "{id:6,serial_no:'S6',invoice_code:'TC6',invoice_no:'T6',invoice_type:6,invoice_date:'2024-03-10',org:100,deduction_flag:'1',"
                + "authenticate_flag:'0'}]},steps:["
                + call("readySelect", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"authenticateFlag\":\"1\",\"taxPeriod\":\"202403\",\"invoices\":["
                + "{\"serialNo\":\"S1\",\"deductionPurpose\":\"1\"},{\"serialNo\":\"S2\",\"deductionPurpose\":\"1\"},{\"serialNo\":\"S3\"},"
                + "{\"serialNo\":\"S4\",\"deductionPurpose\":\"1\"},{\"serialNo\":\"S5\"},{\"serialNo\":\"S9\"}]}") + ","
                + call("readySelect", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"authenticateFlag\":\"0\",\"invoices\":[{\"serialNo\":\"S1\","
                + "\"deductionPurpose\":\"1\"},{\"serialNo\":\"S2\",\"deductionPurpose\":\"1\"}]}") + ","
                + call("readySelect", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"authenticateFlag\":\"1\",\"taxPeriod\":\"202403\",\"invoices\":["
                + "{\"invoiceCode\":\"TC6\",\"invoiceNo\":\"T6\",\"invoiceType\":\"toll_electron\",\"deductionPurpose\":\"3\"},"
                + "{\"invoiceNo\":\"N9\",\"invoiceType\":\"electric_special\",\"deductionPurpose\":\"1\"}]}") + "]}");
        // The third call's answer names T6 and the unknown N9, with results 10 and 2.
        Runs.assertLine(lines, "\"selectResult\":\"10\"", "\"invoiceNo\":\"T6\"", "\"selectResult\":\"2\"", "\"invoiceNo\":\"N9\"");
        // The first call's answer holds results 9, 8, 3 and 2, an effective tax of 13, and S3.
        Runs.assertLine(lines, "\"selectResult\":\"9\"", "\"selectResult\":\"8\"", "\"selectResult\":\"3\"", "\"selectResult\":\"2\"",
                "\"effectiveTaxAmount\":13", "\"serialNo\":\"S3\"");
        Runs.assertLine(lines, "\"selectResult\":\"7\"", "\"serialNo\":\"S2\"");
        // After the second call, with authenticateFlag 0, S1 and S2 both read 0/0; S3 keeps its
        // empty flag and gets transport deduction 2.
        assertEquals("0/0", flag(1));
        assertEquals("0/0", flag(2));
        assertEquals("/2", flag(3));
    }

    @Test
    void requestMistakesAreRefused() {
        // Each call fails a different check: unknown interface code, missing tax number,
        // authenticateFlag 2, unknown system OA, ENC data that is not encrypted, and a call
        // without requestId or data, which answers 0002.
        List<String> lines = Runs.run("{" + BASE + "},steps:[" + call("readySelected", "EXP", "{}") + ","
                + call("readySelect", "EXP", "{\"authenticateFlag\":\"1\"}") + ","
                + call("readySelect", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"authenticateFlag\":\"2\"}") + ","
                + call("readySelect", "OA", "{}") + "," + call("readySelect", "ENC", "not encrypted") + ","
                + "{webApi:'kd.imc.rim.formplugin.message.fpdk.DeductReceivePlugin',params:{interfaceCode:'readySelect',businessSystemCode:'EXP'}}]}");
        Runs.assertLine(lines, "请求接口“readySelected”不存在。");
        Runs.assertLine(lines, "\"errorCode\":\"0003\"", "税号不能为空");
        Runs.assertLine(lines, "参数authenticateFlag的值2错误");
        Runs.assertLine(lines, "业务系统“OA”不存在。");
        Runs.assertLine(lines, "业务数据解密失败");
        Runs.assertLine(lines, "\"errorCode\":\"0002\"", "参数requestId不能为空。");
    }

    @Test
    void downInvoiceQueriesTheChannelByPeriodOrDates() {
        // The channel knows the main tax number with an account and holds a March invoice in
        // period 202403 and an April invoice in 202404. The period query finds invoice 1, and the
        // range from March 10 to April 30 finds invoice 2. The second taxpayer has no channel
        // entry and answers 1104, and the reversed range is refused.
        List<String> lines = Runs.run("{" + BASE + "},server:{taxpayers:{'" + TAX_NO + "':{account:'a1'}},invoices:["
                + "{buyerTaxNo:'" + TAX_NO + "',invoiceNo:'1',invoiceType:'special_paper',invoiceDate:'2024-03-05',taxPeriod:'202403'},"
                + "{buyerTaxNo:'" + TAX_NO + "',invoiceNo:'2',invoiceType:'electric_special',invoiceDate:'2024-04-02',taxPeriod:'202404'}]},steps:["
                + call("downInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"taxPeriod\":\"202403\"}}") + ","
                + call("downInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"startTime\":\"2024-03-10\",\"endTime\":\"2024-04-30\"}}") + ","
                + call("downInvoice", "EXP", "{\"taxNo\":\"92440300SMALL0001\",\"searchOpt\":{\"taxPeriod\":\"202403\"}}") + ","
                + call("downInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"startTime\":\"2024-03-10\",\"endTime\":\"2024-03-01\"}}") + "]}");
        Runs.assertLine(lines, "\"invoiceNo\":\"1\"", "\"success\":true");
        Runs.assertLine(lines, "\"invoiceNo\":\"2\"", "\"success\":true");
        Runs.assertLine(lines, "\"errorCode\":\"1104\"");
        Runs.assertLine(lines, "开始日期不能晚于结束日期");
    }

    private static String full(String no, String day) {
        // A March electric-special invoice bought by the main tax number on the given day.
        return "{buyerTaxNo:'" + TAX_NO + "',invoiceNo:'" + no + "',invoiceType:'electric_special',invoiceDate:'2024-03-" + day + "'}";
    }

    @Test
    void downFullInvoiceAnswersOnePage() {
        // Invoices fall on March 5, 9 and 19, so page 2 at size 2 holds only invoice 3 out of 3.
        // The second call asks for size 1200, over the 1000 limit. The third spans March 20 to
        // April 5, across two months.
        List<String> lines = Runs.run("{" + BASE + "},server:{taxpayers:{'" + TAX_NO + "':{account:'a1'}},invoices:[" + full("1", "05") + ","
                + full("2", "09") + "," + full("3", "19") + "]},steps:["
                + call("downFullInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"dataType\":\"1\",\"pageNo\":2,\"pageSize\":2,"
                + "\"invoiceType\":\"electric_special\",\"startTime\":\"2024-03-01\",\"endTime\":\"2024-03-31\"}}") + ","
                + call("downFullInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"dataType\":\"1\",\"pageNo\":1,\"pageSize\":1200}}") + ","
                + call("downFullInvoice", "EXP", "{\"taxNo\":\"" + TAX_NO + "\",\"searchOpt\":{\"dataType\":\"1\",\"pageNo\":1,"
                + "\"invoiceType\":\"electric_special\",\"startTime\":\"2024-03-20\",\"endTime\":\"2024-04-05\"}}") + "]}");
        Runs.assertLine(lines, "\"pageNo\":2", "\"totalElement\":3", "\"invoicesData\":[{", "\"invoiceNo\":\"3\"");
        Runs.assertLine(lines, "分页数量不能大于1000");
        Runs.assertLine(lines, "下载日期范围应同一个月内");
    }
}
