/*
 * Exercises the download log list plugin against five logs that share one date range. It covers
 * reset, manual download, task discard, reapply, the batch hyperlink and the rewriting of type
 * filters. DATA is a complete script with two %s slots, the selected ids and the extra steps, so
 * each test formats it once and runs it. Some tests replace T1's server entry to add sms, which
 * puts a login form in front of the server call.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * The download log list.
 */
class DownLogListTest {

    /**
     * The batch number is D followed by the id, so log(75, ...) gets batch D75.
     */
    private static String log(int id, String taxNo, String inout, String status, String taskNo) {
        return String.format("{id:%d,org:100,tax_no:'%s',inout:'%s',gov_status:'%s',taskno:'%s',batch_no:'D%d',start_date:'2024-05-01',"
                + "end_date:'2024-05-31'}", id, taxNo, inout, status, taskNo, id);
    }

    /**
     * Log 71 is T1, status 6, task K1. Log 72 is T1, status 4, with task K2, which the server
     * reports as failed. Log 73 is on T2, which has no dk_type or account. Log 74 has inout 7, and
     * log 75 has no task number. Only D75 has a downloaded account row.
     */
    private static final String DATA = "{context:{userId:'10',orgId:100},data:{bos_org:[{id:100}],rim_enterprise:[{org:100,tax_no:'T1',dk_type:'4'},"
            + "{tax_no:'T2'}],bdm_einvoice_account:[{taxno:'T1',clientid:'A1',city:'4403'}],rim_down_log:[" + log(71, "T1", "1", "6", "K1") + ","
            + log(72, "T1", "1", "4", "K2") + "," + log(73, "T2", "1", "", "K3") + "," + log(74, "T1", "7", "4", "K4") + "," + log(75, "T1", "1", "3", "")
            + "],rim_down_account:[{batch_no:'D75',invoice_no:'N5'}]},server:{taxpayers:{T1:{account:'A1'},T2:{}},tasks:{K1:{taxNo:'T1',status:'01'},"
            + "K2:{taxNo:'T1',status:'03',description:'税局下载失败'},K3:{taxNo:'T2',status:'02'}},invoices:[{buyerTaxNo:'T1',salerTaxNo:'S1',"
            + "invoiceNo:'N71',invoiceType:'electric_special',invoiceDate:'2024-05-03'}]},steps:["
            + "{open:'kd.imc.rim.formplugin.deduction.DownLogListPlugin',form:'rim_down_log',selected:[%s]},%s],print:['rim_down_log']}";

    @Test
    void resetStatusPutsTheLogsBackInProcess() {
        // Log 75 goes from status 3 back to 6.
        List<String> lines = Runs.run(String.format(DATA, "75", "{event:'operation',op:'reset_status'}"));
        Runs.assertLine(lines, "success: 操作成功");
        Runs.assertLine(lines, "\"id\":75", "\"gov_status\":\"6\"");
    }

    @Test
    void downloadRunsForTheChosenLogsAfterLogin() {
        // Runs three down clicks: first with 72, 73 and 75 selected, then with 75 alone, then with
        // 71, and ends with the login callback. The asserts check the login form, the result
        // message, the tip for a selection in the wrong status, log 73 finishing with zero
        // invoices, and D71 reported as accepted.
        List<String> lines = Runs.run(String.format(DATA.replace("T1:{account:'A1'}", "T1:{account:'A1',sms:'1'}"), "72,73,75",
                "{event:'operation',op:'down'},{event:'select',rows:[75]},{event:'operation',op:'down'},{event:'select',rows:[71]},"
                + "{event:'operation',op:'down'},{event:'closedCallBack',actionId:'deduct_login_down_invoice',returnData:{status:'1'}}"));
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=deduct_login_down_invoice");
        Runs.assertLine(lines, "message: 手工处理同步日志：成功1条，失败0条。");
        Runs.assertLine(lines, "tip: 请先选择同步状态为“数据不全”或“进销项下载处理中”的数据。");
        Runs.assertLine(lines, "\"id\":73", "\"gov_status\":\"3\"", "下载完成，共0张发票");
        Runs.assertLine(lines, "message: 手工处理同步日志", "批次号：D71，任务受理中");
    }

    @Test
    void discardSendsOnlyTasksInProcessOnTheETaxPlatform() {
        // Only 71, with task K1 on T1, is sent. D75 fails on its empty task number and D73 on T2's
        // channel, and 71 ends at status 8.
        List<String> lines = Runs.run(String.format(DATA, "71,73,75", "{event:'operation',op:'discard_task'}"));
        Runs.assertLine(lines, "message: 作废任务：成功1条，失败2条。", "批次号D75，任务号不能为空。", "批次“D73”的收票通道非新电子平台");
        Runs.assertLine(lines, "\"id\":71", "\"gov_status\":\"8\"", "任务已作废");
    }

    @Test
    void reapplyRetriesFailedTasksOfTheAllowedTypes() {
        // 72's failed task K2 is retried and moves to status 7. 73 is not a failure, and 74's
        // inout 7 is not a supported type.
        List<String> lines = Runs.run(String.format(DATA.replace("T1:{account:'A1'}", "T1:{account:'A1',sms:'1'}"), "72,73,74",
                "{event:'operation',op:'reapply'},{event:'closedCallBack',actionId:'down_reapply_login',returnData:{status:'1'}}"));
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=down_reapply_login");
        Runs.assertLine(lines, "message: 手工重试：成功1条，失败2条。", "批次号：D73，当前只支持失败类型的数据进行重试", "批次号：D74，当前只支持“进、销项全量”");
        Runs.assertLine(lines, "\"id\":72", "\"gov_status\":\"7\"", "已重新申请下载");
    }

    @Test
    void batchLinkOpensTheDownloadedInvoicesAndTypeFiltersBecomeLikeConditions() {
        // D75 has an account row, so its link opens the ledger in a new tab, while D73 has none
        // and gets a tip. The two like filters on aws_invoice_type are merged into one OR group
        // placed after org. In the second setFilter call, only the org condition survives.
        List<String> lines = Runs.run(String.format(DATA, "", "{event:'billListHyperLinkClick',field:'batch_no',pk:75},"
                + "{event:'billListHyperLinkClick',field:'batch_no',pk:73},{event:'lifecycle',method:'setFilter',filters:["
                + "['aws_invoice_type','like',',electric_special,'],['aws_invoice_type','like',',electric_ordinary,'],['org','=',100]]},"
                + "{event:'lifecycle',method:'setFilter',filters:[['aws_invoice_type','like',',',['org','=',101]]]}"));
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_down_account_layout", "MainNewTabPage");
        Runs.assertLine(lines, "tip: 该批次暂无已下载的发票数据。");
        Runs.assertLine(lines, "list filters: [org = 100, (aws_invoice_type like electric_special OR aws_invoice_type like electric_ordinary)]");
        Runs.assertLine(lines, "list filters: [org = 101]");
    }
}
