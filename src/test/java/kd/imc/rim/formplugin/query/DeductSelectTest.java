/*
 * Builds the shared deduction fixture (data and the LIST template, also used by DeductOperateTest)
 * and tests selection and unselection from the invoice list. Invoices go through the edit dialog,
 * the tax-login checks and the background submit and query jobs. data assembles context, orgs,
 * permission, config, enterprises and invoices through invoice, and mirrors them on the external
 * server through ledger. T1 on dk_type "4" takes the asynchronous path and T2 the synchronous one,
 * which the log checks tell apart by select_type and handle_status.
 */
package kd.imc.rim.formplugin.query;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * Selection from the invoice list and its background job.
 */
class DeductSelectTest {

    /**
     * Derives all amounts from tax: amount is tax * 10 and total is tax * 11. For tax 130 that
     * gives amount 1300, tax 130 and total 1430; for -13 it gives -130 and -143. The serial number
     * is "S" plus the id, and the type and code are always 3 and 44001.
     */
    private static String invoice(int id, String taxNo, int org, String no, String date, int tax, String flag, String status) {
        return String.format("{id:%d,serial_no:'S%d',org:%d,buyer_tax_no:'%s',invoice_type:3,invoice_code:'44001',invoice_no:'%s',"
                + "invoice_date:'%s',invoice_amount:%d,total_tax_amount:%d,total_amount:%d,authenticate_flag:'%s',invoice_status:'%s'}",
                id, id, org, taxNo, no, date, tax * 10, tax, tax * 11, flag, status);
    }

    /**
     * Server-side twin of an invoice, with the tax period fixed at 202405. data adds twins only
     * for 11, 12, 13 and 21, never for 31.
     */
    private static String ledger(String taxNo, String no, String date, int tax, String flag) {
        return String.format("{buyerTaxNo:'%s',invoiceCode:'44001',invoiceNo:'%s',invoiceDate:'%s',totalTaxAmount:%d,authenticateFlag:'%s',"
                + "taxPeriod:'202405'}", taxNo, no, date, tax, flag);
    }

    /** T1 on the e-tax platform (4, asynchronous), T2 on the default channel (synchronous). */
    static String data(String flag, String config, String sms) {
        // flag is applied to 11, 12 and 21 only. config is spliced inside the rim_config array and
        // sms inside T1's server object, so each must begin with a comma or be empty.
        return "context:{userId:'10',orgId:100},data:{bos_org:[{id:100,name:'深圳'},{id:200,name:'广州'}],bos_user:[{id:10,name:'张三'}],"
                + "bos_perm_grant:[{id:1,user:10,org:0,entity:'rim_invoice',perm_item:'*'}],"
                + "rim_config:[{type:'rim_sch',key:'select_task_sleep',value:'1'}" + config + "],"
                + "rim_enterprise:[{org:100,tax_no:'T1',dk_type:'4'},{org:200,tax_no:'T2'}],bdm_einvoice_account:[{taxno:'T1',clientid:'A1',city:'4403'}],"
                + "rim_invoice:[" + invoice(11, "T1", 100, "N11", "2024-05-10", 130, flag, "0") + "," + invoice(12, "T1", 100, "N12", "2024-05-11", 260, flag, "0")
                + "," + invoice(13, "T1", 100, "N13", "2024-06-20", 39, "0", "0") + "," + invoice(21, "T2", 200, "N21", "2024-05-02", 65, flag, "0")
                + "," + invoice(31, "T1", 100, "N31", "2024-05-03", -13, "0", "3") + "]},"
                + "server:{taxpayers:{T1:{account:'A1',city:'4403',taxPeriod:'202405'" + sms + "},T2:{taxPeriod:'202405'}},invoices:["
                + ledger("T1", "N11", "2024-05-10", 130, flag) + "," + ledger("T1", "N12", "2024-05-11", 260, flag) + ","
                + ledger("T1", "N13", "2024-06-20", 39, "0") + "," + ledger("T2", "N21", "2024-05-02", 65, flag) + "]}";
    }

    /**
     * The first %s is the invoicetype and the second the comma-separated selected ids. There is no
     * trailing comma, so callers add "," before the next step.
     */
    static final String LIST = "{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',params:{querytype:'deduction',"
            + "invoicetype:'%s'},selected:[%s]}";

    /**
     * Opens the edit dialog as a child of rim_invoice and confirms it, sending the pending
     * selection on.
     */
    private static final String EDIT_OK = "{open:'kd.imc.rim.formplugin.deduction.DeductEditPlugin',form:'rim_deduct_edit',parent:'rim_invoice'},"
            + "{event:'click',key:'btnok'}";

    @Test
    void selectChecksEachInvoiceThenOpensTheEditForm() {
        // The first run selects 11 and 31: 31 fails both the status and the amount checks, and an
        // empty row selection gets the tip, so no edit form opens. The second run selects 11 and
        // 12, both valid, and opens it with deductionPurpose "1".
        List<String> lines = Runs.run("{" + data("0", "", "") + ",steps:[" + String.format(LIST, "3", "11,31")
                + ",{event:'itemClick',key:'deduction_select'},{event:'select',rows:[]},{event:'itemClick',key:'deduction_select'}]}");
        Runs.assertLine(lines, "44001_N31“已红冲”或“作废”", "44001_N31开票金额必须大于或等于0。");
        Runs.assertLine(lines, "tip: 请先选择发票");
        Runs.assertNoLine(lines, "showForm rim_deduct_edit");
        lines = Runs.run("{" + data("0", "", "") + ",steps:[" + String.format(LIST, "3", "11,12") + ",{event:'itemClick',key:'deduction_select'}]}");
        Runs.assertLine(lines, "showForm rim_deduct_edit", "caption=抵扣勾选数据编辑", "callback=deduction_select", "\"deductionPurpose\":\"1\"");
    }

    @Test
    void selectionRunsAsABackgroundJobAndQueriesTheAsyncBatches() {
        // The three T1 invoices go through the asynchronous submit and query jobs: 11 and 12
        // succeed and 13 fails. T2's single invoice 21 is submitted directly, giving "成功1条".
        List<String> lines = Runs.run("{" + data("0", "", "") + ",steps:[" + String.format(LIST, "3", "11,12,13,21")
                + ",{event:'itemClick',key:'deduction_select'}," + EDIT_OK + "],print:['rim_invoice','rim_select_log']}");
        Runs.assertLine(lines, "job dispatched: 提交抵扣勾选");
        Runs.assertLine(lines, "job dispatched: 查询抵扣勾选结果");
        Runs.assertLine(lines, "message: 查询抵扣勾选结果：成功2条，失败1条。", "共3份发票，勾选成功2份，勾选失败1份");
        Runs.assertLine(lines, "message: 提交抵扣勾选：成功1条，失败0条。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":12", "\"authenticate_flag\":\"1\"", "\"tax_period\":\"2024-05-01 00:00:00\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":13", "\"authenticate_flag\":\"0\"");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T1\"", "\"select_type\":\"2\"", "\"handle_status\":\"2\"", "成功2张，失败1张");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T2\"", "\"select_type\":\"1\"", "\"handle_status\":\"1\"");
    }

    @Test
    void aTaxNumberNotLoggedInGoesThroughTheLoginCheckDialog() {
        // T1's server record carries sms "1", so the check-login dialog opens. Its closing
        // callback, sent on the rim_invoice view, returns only N11 for T1, so T1's log holds
        // total_num 1.
        List<String> lines = Runs.run("{" + data("0", "", ",sms:'1'") + ",steps:[" + String.format(LIST, "3", "21,11")
                + ",{event:'itemClick',key:'deduction_select'}," + EDIT_OK + ",{view:'rim_invoice',event:'closedCallBack',actionId:'tax_login_check',"
                + "returnData:{T1:{taxNo:'T1',orgId:100,deductibleMode:'1',deductName:'抵扣勾选',invoices:[{serialNo:'S11',invoiceCode:'44001',"
                + "invoiceNo:'N11',effectiveTaxAmount:130}]}}}],print:['rim_select_log']}");
        Runs.assertLine(lines, "showForm rim_check_login", "callback=tax_login_check", "\"login_status\":\"0\"");
        Runs.assertLine(lines, "job dispatched: 提交抵扣勾选");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T1\"", "\"handle_status\":\"1\"", "\"total_num\":1");
    }

    @Test
    void unselectAsksFirstAndWithoutBigTasksLogsInThroughTheLoginPage() {
        // Flag "1" marks 11, 12 and 21 as selected, and enable_big_task "0" sends T1's unselect
        // through the e-tax login page. The first click, over 11 and 13, fails on N13. The confirm
        // then counts 3 invoices, and the login callback with status "1" completes it. The test
        // expects 21 to return to "0" and T1's log to hold mode "-1" and status "3".
        List<String> lines = Runs.run("{" + data("1", ",{type:'rim_deduction',key:'enable_big_task',value:'0'}", ",sms:'1'") + ",steps:["
                + String.format(LIST, "3", "11,13") + ",{event:'itemClick',key:'deduction_unselect'},{event:'select',rows:[11,12,21]},"
                + "{event:'itemClick',key:'deduction_unselect'},{event:'confirmCallBack',callBackId:'deduction_unselect',result:'Yes'},"
                + "{event:'closedCallBack',actionId:'deduct_login_select',returnData:{status:'1'}}],print:['rim_invoice','rim_select_log']}");
        Runs.assertLine(lines, "44001_N13勾选状态不是已勾选，不能撤销勾选");
        Runs.assertLine(lines, "confirm[deduction_unselect]", "确定撤销抵扣勾选吗？", "发票数量：3份");
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=deduct_login_select");
        Runs.assertLine(lines, "message: 撤销勾选：成功1条，失败0条。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":21", "\"authenticate_flag\":\"0\"");
        Runs.assertLine(lines, "rim_select_log:", "\"tax_no\":\"T1\"", "\"deductible_mode\":\"-1\"", "\"handle_status\":\"3\"");
    }
}
