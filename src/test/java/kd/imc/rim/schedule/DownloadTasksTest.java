/*
 * Runs the scheduled download tasks against seeded down logs and a server holding taxpayers, task
 * states and invoices, then reads back each log's gov_status and description and the saved
 * invoices. The helpers build the pieces of the script: every log belongs to org 100, covers May
 * 2024 and was created 24 hours ago. BASE sets down_delayed_time to 1. The certificate task
 * follows each log's server task number, the RPA pair works through tax numbers by client account,
 * and the Leqi task writes deduction purposes back to the invoice pool.
 */
package kd.imc.rim.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** Scheduled invoice download (certificate and RPA) and Leqi purpose download. */
class DownloadTasksTest {
    static final String BASE = "rim_config:[{type:'rim_deduction',key:'down_delayed_time',value:'1'}],bos_org:[{id:100,name:'总部'}],";

    /**
     * Formats a time the given number of hours before now as yyyy-MM-dd HH:mm:ss, the form the
     * seeded rows use.
     */
    static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    /**
     * inout and gov_status are passed as codes, and batch_no is derived from the id, so log 11
     * gets B11.
     */
    static String log(int id, String taxNo, String inout, String status, String taskNo) {
        return "{id:" + id + ",org:100,tax_no:'" + taxNo + "',inout:'" + inout + "',gov_status:'" + status + "',taskno:'" + taskNo
                + "',batch_no:'B" + id + "',start_date:'2024-05-01',end_date:'2024-05-31',createtime:'" + hoursAgo(24) + "'}";
    }

    static String invoice(String no, String type, String buyer, String saler, String date) {
        return "{invoiceType:'" + type + "',invoiceNo:'" + no + "',invoiceDate:'" + date + "',buyerTaxNo:'" + buyer + "',salerTaxNo:'" + saler + "'}";
    }

    static DynamicObject row(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Joins gov_status and description with one space, the form the assertions compare.
     */
    static String statusOf(long logId) {
        DynamicObject log = row("rim_down_log", "gov_status,description", logId);
        return log.getString("gov_status") + " " + log.getString("description");
    }

    @Test
    void inputDownloadSavesInvoicesAndFollowsTaskStatus() {
        // Log 11 (T1, no task) downloads N1, bought by T1 in May, while June's N2 falls outside
        // the range. Task K1 of log 12 is at status 01, so the log keeps status 6 with the
        // server's description. Log 13 is an output log whose K2 is at 02, so N3, sold by T2, is
        // saved. K3 at 03 moves log 14 to 4. Log 15 is already at 3 and is left alone.
        List<String> lines = Runs.run("{data:{" + BASE + "rim_enterprise:[{id:1,tax_no:'T2',dk_type:'4'},{id:2,tax_no:'T3',dk_type:'4'},{id:3,tax_no:'T4',dk_type:'4'}],"
                + "bdm_einvoice_account:[{id:1,taxno:'T2',clientid:'A1'},{id:2,taxno:'T4',clientid:'A2'}],rim_down_log:[" + log(11, "T1", "1", "5", "") + ","
                + log(12, "T2", "1", "6", "K1") + "," + log(13, "T2", "2", "6", "K2") + "," + log(14, "T3", "1", "2", "K3") + ","
                + log(15, "T1", "1", "3", "") + "," + log(16, "T4", "1", "5", "K9") + "]},"
                + "server:{taxpayers:{T1:{},T2:{},T3:{},T4:{}},tasks:{K1:{taxNo:'T2',status:'01',description:'任务受理中'},K2:{taxNo:'T2',status:'02'},"
                + "K3:{taxNo:'T3',status:'03',description:'任务已作废'}},invoices:[" + invoice("N1", "electric_ordinary", "T1", "S1", "2024-05-03") + ","
                + invoice("N2", "electric_special", "T1", "S1", "2024-06-01") + "," + invoice("N3", "electric_ordinary", "X9", "T2", "2024-05-09") + "]},"
                + "steps:[{task:'kd.imc.rim.schedule.invoicedownload.task.InputDownloadTask'}]}");
        assertEquals("3 下载完成，共1张发票", statusOf(11));
        assertEquals("6 任务受理中", statusOf(12));
        assertEquals("3 下载完成，共1张发票", statusOf(13));
        assertEquals("4 任务已作废", statusOf(14));
        assertEquals("3 ", statusOf(15));
        // a task the batch query does not know (K9) is downloaded once; one still accepting (K1) is not downloaded
        assertEquals("3 下载完成，共0张发票", statusOf(16));
        assertEquals(4, lines.stream().filter(l -> l.startsWith("outside dk_invoice_download")).count());
        // the input invoice joins the pool; the output one (T2 selling) only the download ledger
        assertEquals(List.of(100L), List.of(QueryServiceHelper.queryOne("rim_invoice", "org", new QFilter("invoice_no", "=", "N1").toArray()).getLong("org")));
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id", null).size());
        assertEquals(2, QueryServiceHelper.query("rim_down_account", "id", null).size());
    }

    @Test
    void unregisteredTaxpayerKeepsTheLogForTheNextRun() {
        // With no taxpayers registered on the server, the log stays at status 5 and only its
        // description changes, so the next run picks it up again.
        Runs.run("{data:{" + BASE + "rim_down_log:[" + log(11, "T1", "1", "5", "") + "]},server:{taxpayers:{}},"
                + "steps:[{task:'kd.imc.rim.schedule.invoicedownload.task.InputDownloadTask'}]}");
        assertEquals("5 纳税人T1未在税局登记", statusOf(11));
    }

    @Test
    void rpaDownloadRetriesFailedAccountsAndFlagsTaxNumbersWithoutAccount() {
        // TableHeadApplyTask runs before the RPA task. T2 and T4 share client A1 in city 31, T6
        // has its own account A3, and T5 has none. T4 is not registered on the server, so log 22
        // fails with the same message the certificate task writes, and only log 21 finds N1.
        List<String> lines = Runs.run("{data:{" + BASE + "imc_config:[{group:'rim_deduction',key:'sync_down_taxno',value:'T2,T4,T5,T6'}],"
                + "rim_enterprise:[{id:1,tax_no:'T2',dk_type:'4'},{id:2,tax_no:'T4',dk_type:'4'},{id:3,tax_no:'T5',dk_type:'4'},{id:4,tax_no:'T6',dk_type:'4'}],"
                + "bdm_einvoice_account:[{id:1,taxno:'T2',clientid:'A1',city:'31'},{id:2,taxno:'T4',clientid:'A1',city:'31'},{id:3,taxno:'T6',clientid:'A3',city:'32'}],"
                + "rim_down_log:[" + log(21, "T2", "1", "5", "") + "," + log(22, "T4", "1", "5", "") + "," + log(23, "T5", "2", "5", "") + ","
                + log(24, "T2", "3", "5", "") + "," + log(25, "T6", "1", "5", "") + "]},"
                + "server:{taxpayers:{T2:{},T6:{}},invoices:[" + invoice("N1", "electric_ordinary", "T2", "S1", "2024-05-03") + "]},"
                + "steps:[{task:'kd.imc.rim.schedule.invoicedownload.task.TableHeadApplyTask'},"
                + "{task:'kd.imc.rim.schedule.invoicedownload.task.InputDownloadByRpaClientTask'}]}");
        assertEquals("3 下载完成，共1张发票", statusOf(21));
        assertEquals("5 纳税人T4未在税局登记", statusOf(22));
        assertEquals("5 税号:[T5]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", statusOf(23));
        // element downloads (inout 3) stay with the certificate download
        assertEquals("5 ", statusOf(24));
        // T4 failed and is tried again with the smaller limit, also when a later group (T6) succeeds; finished logs are not downloaded twice
        assertEquals(4, lines.stream().filter(l -> l.startsWith("outside dk_invoice_download")).count());
    }

    @Test
    void leqiPurposeDownloadWritesThePurposeBackWhenDue() {
        // Purposes 101 (operate_type 1) and 102 (type 3) are an hour old and both ask for N1.
        // Purpose 103 asks for N4, which the server lacks, and is 30 hours old, past the 24-hour
        // wait.
        String purposes = "{id:101,org:100,tax_no:'T1',invoice_code:'',invoice_no:'N1',operate_type:'1',handle_status:'0',createtime:'" + hoursAgo(1) + "'},"
                + "{id:102,org:100,tax_no:'T1',invoice_code:'',invoice_no:'N1',operate_type:'3',handle_status:'0',createtime:'" + hoursAgo(1) + "'},"
                + "{id:103,org:100,tax_no:'T1',invoice_code:'',invoice_no:'N4',operate_type:'3',handle_status:'0',createtime:'" + hoursAgo(30) + "'}";
        // The server reports N1 as authenticated, with deduction purpose 1 and tax period 202411.
        // Once purpose 101 is handled, that period becomes the invoice's tax_period 2024-11-01.
        Runs.run("{data:{" + BASE + "rim_invoice:[{id:1,invoice_code:'',invoice_no:'N1'}],rim_leqi_purpose:[" + purposes + "]},"
                + "server:{invoices:[{buyerTaxNo:'T1',invoiceCode:'',invoiceNo:'N1',authenticateFlag:'1',deductionPurpose:'1',taxPeriod:'202411'}]},steps:[{task:'kd.imc.rim.schedule.invoicedownload.task.DownLeqiPurposeTask'}]}");
        assertEquals("1", row("rim_leqi_purpose", "handle_status", 101).getString("handle_status"));
        // a select (type 3) waits leqipurpose_down_hour (24) hours after it was queued
        assertEquals("0", row("rim_leqi_purpose", "handle_status", 102).getString("handle_status"));
        assertEquals("2 乐企平台未查询到发票N4的用途信息", row("rim_leqi_purpose", "handle_status,description", 103).getString("handle_status")
                + " " + row("rim_leqi_purpose", "description", 103).getString("description"));
        DynamicObject invoice = row("rim_invoice", "authenticate_flag,tax_period", 1);
        assertEquals("1 2024-11-01", invoice.getString("authenticate_flag") + " " + invoice.getString("tax_period").substring(0, 10));
    }
}
