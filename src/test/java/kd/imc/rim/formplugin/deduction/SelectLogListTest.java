/*
 * Tests the tax operation log list plugin and the scheduled AsyncDeductSelectTask against seven
 * select logs and the server tasks behind them. DATA has one %s slot placed before rim_enterprise,
 * which takes extra data such as a rim_config entry or stays empty. Each test wraps DATA with its
 * own steps and print list. log and task build the log rows and the server tasks keyed by batch
 * number. Results are read from the printed rim_select_log, rim_select_account and rim_invoice
 * rows.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * The tax operation log list and the scheduled async result query.
 */
class SelectLogListTest {

    /**
     * Every log has total_num 1 and deductible_mode 1. Only the tax number, batch, select type,
     * status and failure count vary.
     */
    private static String log(int id, String taxNo, String batch, String selectType, String status, int fail) {
        return String.format("{id:%d,tax_no:'%s',org:100,batch_no:'%s',select_type:'%s',deductible_mode:'1',handle_status:'%s',total_num:1,fail_num:%d}",
                id, taxNo, batch, selectType, status, fail);
    }

    /**
     * Builds a task for one invoice, keyed by batch. Only status 02 adds a results list, with a
     * single result 0 for that invoice.
     */
    private static String task(String batch, String taxNo, String status, String no) {
        return String.format("%s:{taxNo:'%s',kind:'select',deductibleMode:'1',status:'%s',invoices:[{invoiceCode:'44001',invoiceNo:'%s'}]%s}",
                batch, taxNo, status, no, "02".equals(status) ? ",results:[{invoiceCode:'44001',invoiceNo:'" + no + "',result:'0',message:'发票已勾选'}]" : "");
    }

    /**
     * Log 61 is on T1 with batch B1, type 2, status 3. Log 62 is on B2 with status 2 and one
     * failure. Logs 63 and 65 are on T2, and log 64 is type 1. Logs 66 and 67 match 61 but use B6
     * on T1 and B7 on T3. Server tasks exist only for B1, B2, B6 and B7, and B6 reuses invoice N11
     * from B1.
     */
    static final String DATA = "context:{userId:'10',orgId:100},data:{bos_org:[{id:100}],%s"
            + "rim_enterprise:[{org:100,tax_no:'T1',dk_type:'4'},{tax_no:'T2'},{tax_no:'T3',dk_type:'4'}],bdm_einvoice_account:[{taxno:'T1',clientid:'A1',city:'4403'}],"
            + "rim_invoice:[{id:11,serial_no:'S11',invoice_code:'44001',invoice_no:'N11'},{id:12,serial_no:'S12',invoice_code:'44001',invoice_no:'N12'}],"
            + "rim_select_log:[" + log(61, "T1", "B1", "2", "3", 0) + "," + log(62, "T1", "B2", "2", "2", 1) + "," + log(63, "T2", "B3", "1", "1", 0) + ","
            + log(64, "T1", "B4", "1", "3", 0) + "," + log(65, "T2", "B5", "1", "2", 1) + "," + log(66, "T1", "B6", "2", "3", 0) + ","
            + log(67, "T3", "B7", "2", "3", 0) + "],rim_select_account:[{batch_no:'B1',serial_no:'S11',invoice_code:'44001',invoice_no:'N11',handle_status:'3'},"
            + "{batch_no:'B2',serial_no:'S12',invoice_code:'44001',invoice_no:'N12',handle_status:'2'},{batch_no:'B6',serial_no:'S11',invoice_code:'44001',"
            + "invoice_no:'N11',handle_status:'3'},{batch_no:'B7',invoice_code:'44001',invoice_no:'N71',handle_status:'3'}]},"
            + "server:{taxpayers:{T1:{account:'A1',taxPeriod:'202405'},T2:{},T3:{}},invoices:[{buyerTaxNo:'T1',invoiceCode:'44001',invoiceNo:'N11'},"
            + "{buyerTaxNo:'T1',invoiceCode:'44001',invoiceNo:'N12'},{buyerTaxNo:'T3',invoiceCode:'44001',invoiceNo:'N71'}],tasks:{" + task("B1", "T1", "01", "N11")
            + "," + task("B2", "T1", "02", "N12") + "," + task("B6", "T1", "01", "N11") + "," + task("B7", "T3", "01", "N71") + "}}";

    /**
     * rim_latest_task_status 1 is the flag that makes the list fetch async results when it opens.
     * The %s takes comma-separated ids.
     */
    private static final String LIST = "{open:'kd.imc.rim.formplugin.deduction.SelectLogListPlugin',form:'rim_select_log',params:{rim_latest_task_status:'1'},selected:[%s]}";

    @Test
    void openingWithTheLatestTaskFlagFetchesTheAsyncResults() {
        // T1 gets sms, so the fetch goes through the login form. After the callback, log 61 and
        // invoice 11 are updated. Then 63 alone is sent to get_select_result and gets the tip,
        // because its status 1 is not accepted.
        List<String> lines = Runs.run("{" + String.format(DATA, "").replace("T1:{account:'A1',", "T1:{account:'A1',sms:'1',") + ",steps:["
                + String.format(LIST, "61,63") + ",{event:'lifecycle',method:'afterBindData'},{event:'closedCallBack',"
                + "actionId:'deduct_login_get_async_result',returnData:{status:'1'}},{event:'select',rows:[63]},{event:'operation',op:'get_select_result'}],"
                + "print:['rim_select_log','rim_invoice']}");
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=deduct_login_get_async_result");
        Runs.assertLine(lines, "itemClick get_select_result");
        Runs.assertLine(lines, "message: 获取异步请求结果：成功1条，失败0条。");
        Runs.assertLine(lines, "tip: 请选择状态为“处理中”或“失败”的数据。");
        Runs.assertLine(lines, "rim_select_log:", "\"id\":61", "\"handle_status\":\"1\"", "\"success_num\":1");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":11", "\"authenticate_flag\":\"1\"");
    }

    @Test
    void resetStatusPutsTheLogsBackInProcess() {
        // Log 63 goes from status 1 to 3.
        List<String> lines = Runs.run("{" + String.format(DATA, "") + ",steps:[" + String.format(LIST, "63")
                + ",{event:'operation',op:'reset_status'}],print:['rim_select_log']}");
        Runs.assertLine(lines, "success: 重置状态操作成功。");
        Runs.assertLine(lines, "rim_select_log:", "\"id\":63", "\"handle_status\":\"3\"");
    }

    @Test
    void discardSendsOnlyAsyncTasksStillInProcess() {
        // 62 fails because its status 2 is not in process, and 64 fails because type 1 is not
        // async. 66 succeeds and ends at status 2.
        List<String> lines = Runs.run("{" + String.format(DATA, "") + ",steps:[" + String.format(LIST, "62,64,66")
                + ",{event:'operation',op:'discard_task'}],print:['rim_select_log']}");
        Runs.assertLine(lines, "message: 作废任务：成功1条，失败2条。", "批次号：B2，非处理中的状态不支持作废", "批次号：B4，当前只支持异步勾选");
        Runs.assertLine(lines, "rim_select_log:", "\"id\":66", "\"handle_status\":\"2\"", "任务已作废");
    }

    @Test
    void reapplyRetriesTheFailedInvoicesOfTheAllowedChannels() {
        // 62 is retried after login, and both the log and its B2 account row move to status 3. 65
        // fails because T2's channel does not allow retry.
        List<String> lines = Runs.run("{" + String.format(DATA, "").replace("T1:{account:'A1',", "T1:{account:'A1',sms:'1',") + ",steps:["
                + String.format(LIST, "62,65") + ",{event:'operation',op:'reapply'},{event:'closedCallBack',actionId:'select_reapply_login',"
                + "returnData:{status:'1'}}],print:['rim_select_log','rim_select_account']}");
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=select_reapply_login");
        Runs.assertLine(lines, "message: 手工重试：成功1条，失败1条。", "批次号：B5，收票通道只有乐企和新电子税务平台支持重试操作。");
        Runs.assertLine(lines, "rim_select_log:", "\"id\":62", "\"handle_status\":\"3\"");
        Runs.assertLine(lines, "rim_select_account:", "\"batch_no\":\"B2\"", "\"handle_status\":\"3\"");
    }

    @Test
    void batchNumberLinkOpensTheLedgerOfTheBatch() {
        // B1 has account rows, so its link opens a new tab. B3 has none and gets a tip.
        List<String> lines = Runs.run("{" + String.format(DATA, "") + ",steps:[" + String.format(LIST, "")
                + ",{event:'billListHyperLinkClick',field:'batch_no',pk:61},{event:'billListHyperLinkClick',field:'batch_no',pk:63}]}");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_select_account_layout", "MainNewTabPage");
        Runs.assertLine(lines, "tip: 该批次无关联台账数据。");
    }

    @Test
    void scheduledQueryHandlesLogsPerTaxNumberOrPerAccountAndCity() {
        // Runs once without and once with the select_log_city config, and both paths must give the
        // same results. 61 ends at 1, 66 ends at 2 with one failure, and 67 on T3, which has no
        // account, ends at 1.
        for (String city : new String[]{"", "rim_config:[{type:'rim_deduction',key:'select_log_city',value:'1'}],"}) {
            List<String> lines = Runs.run("{" + String.format(DATA, city) + ",steps:[{task:'kd.imc.rim.schedule.deduction.AsyncDeductSelectTask'}],"
                    + "print:['rim_select_log']}");
            Runs.assertLine(lines, "rim_select_log:", "\"id\":61", "\"handle_status\":\"1\"");
            Runs.assertLine(lines, "rim_select_log:", "\"id\":66", "\"handle_status\":\"2\"", "\"fail_num\":1");
            Runs.assertLine(lines, "rim_select_log:", "\"id\":67", "\"handle_status\":\"1\"");
        }
    }
}
