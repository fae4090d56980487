/*
 * Checks the match tasks and the log list. The apply task opens match logs for invoices, and the
 * query task and the get_result button fetch results for logs still processing. Automatic matching
 * pairs invoice lines with stock-in lines, limited by the rule's name, tolerance, org and date
 * checks. The static helpers build data strings, and run merges them with BASE under user 1 at org
 * 101. Outcomes are read back from rim_bill_match_log, rim_bill_match_relation and the invoice and
 * bill records.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** Match tasks: the apply and query tasks, the log list's result fetch and the automatic
 * matching under the rules. */
class BillMatchTaskTest {
    /**
     * Bill dates use today so they fall inside the rule's recent date window; a date one year back
     * falls outside it.
     */
    static final String TODAY = LocalDate.now().toString();
    /**
     * User 1 gets a grant on every entity at org 0, and org 101 holds buyer tax number B1, which
     * every invoice() carries. The supplier names match the saler names given to invoice().
     */
    static final String BASE = "bos_org:[{id:100},{id:101,parent:100},{id:102,parent:100}],rim_enterprise:[{org:101,tax_no:'B1'}],"
            + "bos_perm_grant:[{user:1,org:0,entity:'*',perm_item:'*'}],bd_supplier:[{id:201,name:'甲公司'},{id:202,name:'乙公司'}]";
    /**
     * An amount tolerance given as a percentage (percent_abs_amount '0') of 5, with store_date
     * '2', which the automatic-matching test describes as three months.
     */
    static final String RULE = "rim_bill_match_rule:[{id:2232029081094919168,invoice_amount:true,percent_abs_amount:'0',"
            + "percent_amount:5,store_date:'2'}]";
    /**
     * Left open so each test appends the selected log ids and closes the step itself.
     */
    static final String LOG_LIST = "{open:'kd.imc.rim.formplugin.billmatch.log.BillMatchLogListPlugin',form:'rim_bill_match_log',selected:";

    /**
     * Builds an invoice with serial SNn and number NOn, sold by the named supplier to B1, with the
     * given match_status.
     */
    static String invoice(int n, String saler, String status) {
        return "{id:" + n + ",serial_no:'SN" + n + "',invoice_no:'NO" + n + "',saler_name:'" + saler + "',buyer_tax_no:'B1',"
                + "invoice_type:3,match_status:'" + status + "'}";
    }

    /**
     * Builds stock-in bill RK<id> of supplier 201 at the given org and issue date, open with
     * match_status '1', holding the given item lines.
     */
    static String bill(int id, int org, String date, String lines) {
        return "{id:" + id + ",billno:'RK" + id + "',supplier:201,org:" + org + ",issue_date:'" + date + "',match_status:'1',items:["
                + lines + "]}";
    }

    static String stock(String uid, String name, int num, int amount) {
        return "{uniqueid:'" + uid + "',material_name:'" + name + "',num:" + num + ",amount:" + amount + ",line_match_status:'1'}";
    }

    /**
     * Joins BASE and the caller's data with a comma, so data must be entity arrays with no leading
     * comma.
     */
    static List<String> run(String data, String steps) {
        return Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + data + "},steps:[" + steps + "]}");
    }

    @Test
    void applyTaskStartsMatchingPerSupplierOnce() {
        String data = RULE + ",rim_invoice:[" + invoice(1, "甲公司", "1") + "," + invoice(2, "甲公司", "5") + ","
                + invoice(3, "乙公司", "1") + "],rim_instock_bill:[" + bill(301, 101, TODAY, stock("a", "x", 1, 1)) + "]";
        // The task runs twice, yet only one log results: invoice 1 moves to status 2, invoice 2
        // keeps status 5, and SN3 gets no log.
        run(data, "{task:'kd.imc.rim.schedule.billmatch.BillMatchApplyTask'},{task:'kd.imc.rim.schedule.billmatch.BillMatchApplyTask'}");
        List<DynamicObject> logs = QueryServiceHelper.query("rim_bill_match_log", "serial_no,supplier,handle_status,param", null);
        assertEquals(1, logs.size());
        assertEquals("SN1", logs.get(0).getString("serial_no"));
        assertEquals(201L, logs.get(0).getLong("supplier"));
        assertEquals("0", logs.get(0).getString("handle_status"));
        assertEquals("{\"newSchedule\":\"1\"}", logs.get(0).getString("param"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getString("match_status"));
        assertEquals("5", BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getString("match_status"));
    }

    @Test
    void stopSwitchEndsTheApplyTask() {
        // With stop_apply set to 1 in imc_config, the task creates no log even though an open
        // invoice and an open bill exist.
        run(RULE + ",imc_config:[{group:'rim_bill_match',key:'stop_apply',value:'1'}],rim_invoice:[" + invoice(1, "甲公司", "1")
                + "],rim_instock_bill:[" + bill(301, 101, TODAY, stock("a", "x", 1, 1)) + "]",
                "{task:'kd.imc.rim.schedule.billmatch.BillMatchApplyTask'}");
        assertEquals(0, QueryServiceHelper.query("rim_bill_match_log", "id", null).size());
    }

    @Test
    void resultIsFetchedForProcessingLogs() {
        String data = RULE + ",rim_invoice:[" + invoice(1, "甲公司", "2") + "],rim_inv_special:[{serial_no:'SN1',items:["
                + "{goods_name:'*电子*电阻',num:10,detail_amount:100}]}],rim_instock_bill:[" + bill(301, 101, TODAY,
                stock("a", "电阻", 10, 98)) + "],rim_bill_match_log:[{id:501,serial_no:'SN1',supplier:201,handle_status:'0'},"
                + "{id:502,serial_no:'SN9',supplier:201,handle_status:'1'}]";
        // Three clicks: first with nothing selected, then with only log 502, already at
        // handle_status 1, then with 501 and 502, of which only 501 is processed.
        List<String> lines = run(data, LOG_LIST + "[]},{event:'itemClick',key:'get_result'},{event:'select',rows:[502]},"
                + "{event:'itemClick',key:'get_result'},{event:'select',rows:[501,502]},{event:'itemClick',key:'get_result'}");
        Runs.assertLine(lines, "tip: 请先选择需要操作的数据");
        Runs.assertLine(lines, "tip: 所选数据不存在处理中的任务");
        Runs.assertLine(lines, "success: 正在异步获取匹配结果，请稍后刷新页面查看结果");
        DynamicObject log = BusinessDataServiceHelper.loadSingle(501L, "rim_bill_match_log");
        assertEquals("1", log.getString("handle_status"));
        assertEquals("已匹配1行，共1行。", log.getString("result"));
        DynamicObject relation = QueryServiceHelper.queryOne("rim_bill_match_relation", "billno,materialid,match_degree,match_type", null);
        assertEquals("RK301 a 98.00 2", relation.getString("billno") + " " + relation.getString("materialid") + " "
                + relation.getBigDecimal("match_degree").toPlainString() + " " + relation.getString("match_type"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getString("match_status"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(301L, "rim_instock_bill").getString("match_status"));
    }

    @Test
    void queryTaskFetchesRecentProcessingLogsPageByPage() {
        // A bill_match_query_size of 1 caps each run at one log.
        String data = RULE + ",rim_config:[{type:'rim_deduction',key:'bill_match_query_size',value:'1'}],rim_invoice:["
                + invoice(1, "甲公司", "2") + "," + invoice(2, "甲公司", "2") + "],rim_bill_match_log:["
                + "{id:501,serial_no:'SN1',supplier:201,handle_status:'0',create_time:'" + TODAY + "'},"
                + "{id:502,serial_no:'SN2',supplier:201,handle_status:'0',create_time:'" + TODAY + "'},"
                + "{id:503,serial_no:'SN3',supplier:201,handle_status:'0',create_time:'2001-01-01'}]";
        String task = "{task:'kd.imc.rim.schedule.billmatch.BillMatchQueryTask'}";
        run(data, task);
        // One run handles only log 501. The list is read in the order the query returns, which the
        // assertion takes as 501, 502, 503.
        assertEquals("[2, 0, 0]", handleStatuses());
        // Three more runs finish only 502. Log 503, created in 2001, is never picked up.
        run(data, task + "," + task + "," + task);
        assertEquals("[2, 2, 0]", handleStatuses());
    }

    /**
     * Joins every log's handle_status into a string such as [2, 0, 0] for a one-line comparison.
     */
    static String handleStatuses() {
        return QueryServiceHelper.query("rim_bill_match_log", "handle_status", null).stream()
                .map(r -> r.getString("handle_status")).collect(Collectors.toList()).toString();
    }

    /**
     * Invoice 1: 电阻 500 with a -10 discount line (net 490), 电容 510, 螺丝 100. Stock lines: r1 电阻 495 (in 5%), r2 电阻 600
     * (out), r3 电阻 of another org, r4 电阻 issued a year ago (outside the rule's three months), c1 电容 500, m1 螺母 100.
     * Invoice 2 (电阻 490) comes second and finds r1 taken.
     */
    @Test
    void automaticMatchingKeepsToNameToleranceOrgAndDate() {
        // Invoice 1's first two lines fold into one line of net 500 − 10 = 490. The tolerance is
        // 5% of the invoice amount. Line r1 at 495 differs by 5, within 24.50, and gives 490/495 =
        // 98.99. Line c1 at 500 against 510 differs by 10, within 25.50, and gives 500/510 =
        // 98.04. Line r2 at 600 differs by 110, and 螺母 does not match 螺丝.
        String data = RULE + ",rim_invoice:[" + invoice(1, "甲公司", "2") + "," + invoice(2, "甲公司", "2") + "],rim_inv_special:["
                + "{serial_no:'SN1',items:[{goods_name:'*电子*电阻',num:100,detail_amount:500,discount_type:'2'},"
                + "{goods_name:'*电子*电阻',detail_amount:-10,discount_type:'1'},{goods_name:'电容',num:50,detail_amount:510},"
                + "{goods_name:'螺丝',num:10,detail_amount:100}]},{serial_no:'SN2',items:[{goods_name:'电阻',num:100,detail_amount:490}]}],"
                + "rim_instock_bill:[" + bill(301, 101, TODAY, stock("r2", "电阻", 100, 600) + "," + stock("r1", "电阻", 100, 495)
                + "," + stock("c1", "电容", 50, 500)) + "," + bill(302, 102, TODAY, stock("r3", "电阻", 100, 490)) + ","
                + bill(303, 101, LocalDate.now().minusYears(1).toString(), stock("r4", "电阻", 100, 490)) + ","
                + bill(304, 101, TODAY, stock("m1", "螺母", 10, 100)) + "],rim_bill_match_log:["
                + "{id:501,serial_no:'SN1',supplier:201,handle_status:'0'},{id:502,serial_no:'SN2',supplier:201,handle_status:'0'}]";
        run(data, LOG_LIST + "[501,502]},{event:'itemClick',key:'get_result'}");
        List<String> pairs = QueryServiceHelper.query("rim_bill_match_relation", "serial_no,invoice_seq,show_seq,materialid,match_degree",
                null).stream().map(r -> r.getString("serial_no") + "/" + r.getString("invoice_seq") + "/" + r.getString("show_seq")
                + "-" + r.getString("materialid") + "@" + r.getBigDecimal("match_degree").toPlainString()).collect(Collectors.toList());
        // invoice_seq counts raw lines, so 电容 is 3, while show_seq counts the lines left after
        // folding, so 电容 is 2.
        assertEquals("[SN1/1/1-r1@98.99, SN1/3/2-c1@98.04]", pairs.toString());
        // Three lines count after folding, and with 螺丝 unmatched, invoice 1 reads status 1.
        assertEquals("已匹配2行，共3行。", BusinessDataServiceHelper.loadSingle(501L, "rim_bill_match_log").getString("result"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getString("match_status"));
        // Invoice 2 finds r1 taken, r2 out of tolerance, r3 at org 102 and r4 too old, so its log
        // fails with status 2 and the invoice gets status 5.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(502L, "rim_bill_match_log").getString("handle_status"));
        assertEquals("5", BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getString("match_status"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(301L, "rim_instock_bill");
        // Bill 301 is partly matched (status 2): r2 stays at 1 while r1 and c1 become 3, listed in
        // item order.
        assertEquals("2", bill.getString("match_status"));
        assertEquals("[1, 3, 3]", bill.getDynamicObjectCollection("items").stream().map(i -> i.getString("line_match_status"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void supplierRuleIsUsedAndMissingRuleFailsTheLog() {
        // Rule 7 applies only to supplier 201. It has an absolute quantity tolerance of 1 and a
        // fixed date range ending on the bill's issue date of 2001-01-01, so the end date is
        // inclusive. No rule covers supplier 202.
        String data = "rim_bill_match_rule:[{id:7,num:true,percent_abs_num:'1',abs_num:1,store_date:'5',store_start_date:'2000-01-01',store_end_date:'2001-01-01',suppliers:[201]}],rim_invoice:["
                + invoice(1, "甲公司", "2") + "," + invoice(2, "乙公司", "2") + "],rim_inv_special:[{serial_no:'SN1',items:["
                + "{goods_name:'电阻',num:10,detail_amount:100}]}],rim_instock_bill:[" + bill(301, 101, "2001-01-01",
                stock("a", "电阻", 11, 300)) + "],rim_bill_match_log:[{id:501,serial_no:'SN1',supplier:201,handle_status:'0'},"
                + "{id:502,serial_no:'SN2',supplier:202,handle_status:'0'}]";
        run(data, LOG_LIST + "[501,502]},{event:'itemClick',key:'get_result'}");
        DynamicObject relation = QueryServiceHelper.queryOne("rim_bill_match_relation", "materialid,match_degree",
                new QFilter("serial_no", "=", "SN1").toArray());
        // Quantity 10 against 11 differs by 1, within the absolute tolerance of 1, and gives 10/11
        // = 90.91.
        assertEquals("a 90.91", relation.getString("materialid") + " " + relation.getBigDecimal("match_degree").toPlainString());
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(502L, "rim_bill_match_log");
        // A log with no applicable rule ends at status 2 with this message, and its invoice goes
        // to status 5.
        assertEquals("2 未找到三单匹配规则，请先维护匹配规则。", failed.getString("handle_status") + " " + failed.getString("result"));
        assertEquals("5", BusinessDataServiceHelper.loadSingle(2L, "rim_invoice").getString("match_status"));
    }
}
