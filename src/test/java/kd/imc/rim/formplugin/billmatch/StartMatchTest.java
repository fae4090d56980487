/*
 * Drives the start-match workbench through opening and refreshing, confirming and cancelling
 * confirmation, hand matching with the hand-match dialog, withdrawing matches and viewing results.
 * Each run opens the page with the invoice ids as billlist and pushData for supplier 201. It then
 * feeds item clicks, custom events on customcontrolap, confirm callbacks or a closed callback from
 * the dialog. Outcomes are read from recorded lines and from the stored match statuses of
 * invoices, invoice lines, stock-in bills and relations.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** The start-match workbench, opened with the parameters the bill-matching list gives it. */
class StartMatchTest {
    static final String TODAY = LocalDate.now().toString();
    /**
     * Only the default-id rule exists here, with a 5% amount tolerance.
     */
    static final String BASE = "bos_org:[{id:100},{id:101,parent:100},{id:102,parent:100}],rim_enterprise:[{org:101,tax_no:'B1'}],"
            + "bos_perm_grant:[{user:1,org:0,entity:'*',perm_item:'*'}],bd_supplier:[{id:201,name:'甲公司'}],"
            + "rim_bill_match_rule:[{id:2232029081094919168,invoice_amount:true,percent_abs_amount:'0',percent_amount:5}]";
    /** SN1 unmatched; SN2 matched to RK4-1 (bill 304), which SN3 (unmatched) shares; SN4 matched to RK5-1; SN5 confirmed. */
    static final String DATA = "rim_invoice:[" + inv(1, "1") + "," + inv(2, "3") + "," + inv(3, "1") + "," + inv(4, "3") + ","
            + inv(5, "7") + "],rim_inv_special:[" + sub(1, "1") + "," + sub(2, "3") + "," + sub(3, "1") + "," + sub(4, "3") + ","
            + sub(5, "7") + "],rim_instock_bill:[" + bill(304, 101, "3", "{uniqueid:'RK4-1',material_name:'电阻',orderno:'PO4',"
            + "num:100,amount:500,line_match_status:'3'}") + "," + bill(305, 101, "3", "{uniqueid:'RK5-1',material_name:'电阻',"
            + "num:100,amount:500,line_match_status:'3'}") + "," + bill(306, 101, "1", "{uniqueid:'RK6-1',material_name:'电阻',"
            + "num:100,amount:495}") + "," + bill(307, 102, "1", "{uniqueid:'RK7-1',material_name:'电阻',num:1,amount:5}") + "],"
            + "rim_bill_match_relation:[" + rel(2, 304) + "," + rel(3, 304) + "," + rel(4, 305) + "]";
    /**
     * Left open: run appends the billlist array and closes the params and the step.
     */
    static final String OPEN = "{open:'kd.imc.rim.formplugin.billmatch.StartMatchPlugin',form:'rim_bill_match_start',params:{"
            + "buyerTaxNo:'B1',pushData:{supplierId:'201',supplierName:'甲公司',instockBill:[{instockBillId:'304',items:["
            + "{itemId:'RK4-1',amount:500,num:100}]}]},billlist:";

    /**
     * Invoice ids are 9000000000 + n, so inv(1, ...) has id 9000000001, and status(n) loads it
     * back the same way.
     */
    static String inv(int n, String status) {
        return "{id:" + (9000000000L + n) + ",serial_no:'SN" + n + "',invoice_no:'NO" + n + "',saler_name:'甲公司',buyer_tax_no:'B1',"
                + "invoice_type:3,invoice_date:'" + TODAY + "',match_status:'" + status + "'}";
    }

    /**
     * Each invoice has a goods line of 500 over 100 units with the given line status, and a −10
     * discount line with discount_type 1 and no line status.
     */
    static String sub(int n, String status) {
        return "{serial_no:'SN" + n + "',items:[{goods_name:'电阻',num:100,detail_amount:500,discount_type:'2',"
                + "line_match_status:'" + status + "'},{goods_name:'电阻',detail_amount:-10,discount_type:'1'}]}";
    }

    static String bill(int id, int org, String status, String line) {
        return "{id:" + id + ",billno:'RK" + id + "',supplier:201,org:" + org + ",issue_date:'" + TODAY + "',match_status:'"
                + status + "',items:[" + line + "]}";
    }

    static String rel(int n, int bill) {
        return "{serial_no:'SN" + n + "',invoice_seq:'1',show_seq:'1',billid:" + bill + ",billno:'RK" + bill + "',materialid:'RK"
                + (bill - 300) + "-1',match_degree:100}";
    }

    static List<String> run(String billlist, String steps) {
        return Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + DATA + "},steps:[" + OPEN + "[" + billlist + "]}},"
                + steps + "]}");
    }

    static String status(int n) {
        return BusinessDataServiceHelper.loadSingle(9000000000L + n, "rim_invoice").getString("match_status");
    }

    @Test
    void pageOpensWithTheInvoices() {
        // Opening pushes startMatch with the supplier and the field info. Refresh then lists
        // invoice NO1, including its discount line.
        List<String> lines = run("9000000001", "{event:'itemClick',key:'refresh'}");
        Runs.assertLine(lines, "customcontrolap setData:", "\"eventKey\":\"startMatch\"", "\"supplierId\":\"201\"",
                "\"invoiceFieldInfo\":{");
        Runs.assertLine(lines, "\"eventKey\":\"refresh\"", "\"success\":true");
        Runs.assertLine(lines, "\"eventKey\":\"refresh\"", "\"invoiceTotalNum\":1", "\"invoiceNo\":\"NO1\"",
                "\"discountType\":\"1\"");
    }

    @Test
    void matchResultsAreConfirmed() {
        // SN4 is matched to RK5-1 alone, so it can be confirmed. The second Yes callback must not
        // confirm again, leaving a single success line.
        List<String> lines = run("9000000004", "{event:'itemClick',key:'confirm_match_result'},{event:'confirmCallBack',"
                + "result:'Yes'},{event:'confirmCallBack',result:'Yes'}");
        Runs.assertLine(lines, "confirm[confirmMatch] YesNo: 本次共计确认1张发票的匹配结果");
        Runs.assertLine(lines, "success: 确认匹配成功!");
        assertEquals("7", status(4));
        // Index 3 is SN4's record in seeding order; its goods line becomes 7 while the discount
        // line reads 1.
        DynamicObject sub = BusinessDataServiceHelper.load("rim_inv_special", "", null)[3];
        assertEquals("7", sub.getDynamicObjectCollection("items").get(0).getString("line_match_status"));
        assertEquals("1", sub.getDynamicObjectCollection("items").get(1).getString("line_match_status"));
        assertEquals(1, lines.stream().filter(l -> l.contains("确认匹配成功")).count());
    }

    @Test
    void confirmNeedsEverySharingInvoiceMatched() {
        // SN1 is unmatched, so there is nothing to confirm. SN2 shares RK4-1 with SN3, which is
        // unmatched, so confirmation is refused with NO3 named and no confirm dialog opens.
        List<String> lines = run("9000000001", "{event:'itemClick',key:'confirm_match_result'}");
        Runs.assertLine(lines, "tip: 没有需要确认匹配结果的发票，请检查。");
        lines = run("9000000002", "{event:'itemClick',key:'confirm_match_result'}");
        Runs.assertLine(lines, "tip: 存在相同匹配关系的发票“NO3”的发票状态为非“已匹配状态”，无法确认匹配结果，请检查。");
        Runs.assertNoLine(lines, "confirm[");
    }

    @Test
    void confirmationIsCancelled() {
        // The item click only pushes cancelConfirm to the control. The first event asks, and Yes
        // sets SN5 back to 3. The second event carries the same status 7 yet is refused, so the
        // check reads the stored status. The empty list asks for an invoice.
        List<String> lines = run("9000000005", "{event:'itemClick',key:'cancel_confirm'},{event:'customEvent',key:'customcontrolap',"
                + "name:'cancelConfirm',args:{invoicesData:[{serialNo:'SN5',matchStatus:'7'}]}},{event:'confirmCallBack',result:'Yes'},"
                + "{event:'customEvent',key:'customcontrolap',name:'cancelConfirm',args:{invoicesData:[{serialNo:'SN5',matchStatus:'7'}]}},"
                + "{event:'customEvent',key:'customcontrolap',name:'cancelConfirm',args:{invoicesData:[]}}");
        Runs.assertLine(lines, "\"eventKey\":\"cancelConfirm\"");
        Runs.assertLine(lines, "confirm[cancelConfirm] YesNo: 撤销确认后支持修改匹配结果");
        Runs.assertLine(lines, "success: 撤销确认成功!");
        Runs.assertLine(lines, "tip: 所选发票的匹配状态不支持撤销确认，请检查。");
        Runs.assertLine(lines, "tip: 请先选择发票。");
        assertEquals("3", status(5));
    }

    @Test
    void handMatchOffersTheBuyersOpenStockInLinesAndSavesTheReturn() {
        // hand_match pushes manualMatch, the manualMatch event opens the dialog, and the closed
        // callback with save '1' stores the relation.
        List<String> lines = run("9000000001", "{event:'itemClick',key:'hand_match'},{event:'customEvent',key:'customcontrolap',"
                + "name:'manualMatch',args:{invoicesData:[{serialNo:'SN1',matchStatus:'1',items:[{itemId:'1',column:'1',"
                + "matchStatus:'1'}]}]}},{event:'closedCallBack',actionId:'handMatchCallBack',returnData:{save:'1',finalMatchDegree:99.5,"
                + "invoicesData:[{serialNo:'SN1',items:[{itemId:'1',column:'1'}]}],instockBill:[{instockBillId:'306',items:"
                + "[{itemId:'RK6-1'}]}]}}");
        Runs.assertLine(lines, "\"eventKey\":\"manualMatch\"");
        // The offered lines are from bill 306, open at the buyer's org 101; RK7-1 at org 102 is
        // never offered.
        Runs.assertLine(lines, "showForm rim_bill_match_handle Modal caption=手工匹配 callback=handMatchCallBack",
                "\"instockBill\":[{\"instockBillNo\":\"RK306\"", "\"matchRule\":\"201\"", "\"unmatchedInstocksDateRange\":\"近三个月\"");
        Runs.assertNoLine(lines, "RK7-1");
        Runs.assertLine(lines, "success: 保存成功。");
        DynamicObject relation = QueryServiceHelper.queryOne("rim_bill_match_relation", "billno,match_degree,match_type",
                new kd.bos.orm.query.QFilter("serial_no", "=", "SN1").toArray());
        // A hand-saved relation has match_type 1, and the returned degree 99.5 is stored as 99.50.
        assertEquals("RK306 99.50 1", relation.getString("billno") + " " + relation.getBigDecimal("match_degree").toPlainString()
                + " " + relation.getString("match_type"));
        assertEquals("3", status(1));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(306L, "rim_instock_bill").getString("match_status"));
        // a page opened without pushData falls back to supplier 0
        lines = Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + DATA + "},steps:[{open:'kd.imc.rim.formplugin."
                + "billmatch.StartMatchPlugin',form:'rim_bill_match_start',params:{buyerTaxNo:'B1',billlist:[9000000003]}},{event:'customEvent',"
                + "key:'customcontrolap',name:'manualMatch',args:{invoicesData:[{serialNo:'SN3',matchStatus:'1',items:[]}]}}]}");
        // Without pushData, the dialog gets matchRule 0 and the billlist in commonParam.
        Runs.assertLine(lines, "showForm rim_bill_match_handle", "\"commonParam\":{\"billlist\":[9000000003]}", "\"matchRule\":\"0\"");
    }

    @Test
    void handMatchIsRefusedForConfirmedPushedMatchedOrOrglessInvoices() {
        String ev = "{event:'customEvent',key:'customcontrolap',name:'manualMatch',args:{invoicesData:[";
        List<String> lines = run("9000000001", ev + "]}}," + ev + "{invoiceNo:'NO5',matchStatus:'7',items:[]}]}},"
                + ev + "{invoiceStatus:'30',items:[]}]}}," + ev + "{items:[{matchStatus:'3'}]}]}},"
                + "{event:'closedCallBack',actionId:'handMatchCallBack',returnData:{save:'1',finalMatchDegree:90.5,invoicesData:["
                + "{serialNo:'SN2',items:[{itemId:'1',column:'1'}]}],instockBill:[{instockBillId:'304',items:[{itemId:'RK4-1'}]}]}}");
        Runs.assertLine(lines, "tip: 请先选择发票明细。");
        Runs.assertLine(lines, "tip: 所选发票NO5已确认，不能再手工匹配。");
        Runs.assertLine(lines, "tip: 发票匹配结果已推送，不支持手工匹配。");
        Runs.assertLine(lines, "tip: 所选发票行已匹配，请先撤销匹配。");
        Runs.assertLine(lines, "tip: 发票明细NO2 1已经存在匹配关系，请撤销匹配后再进行操作。");
        Runs.assertLine(lines, "transaction rolled back");
        // With the buyer tax number swapped to B9, no enterprise org is found for it, and hand
        // match stops with a tip.
        lines = Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + DATA + "},steps:[" + OPEN.replace("'B1'", "'B9'")
                + "[9000000001]}}," + ev + "{items:[{matchStatus:'1'}]}]}}]}");
        Runs.assertLine(lines, "tip: 未在发票云基础资料里找到对应购方税号B9对应的组织。");
    }

    @Test
    void chosenLinesAreWithdrawn() {
        // Withdrawing SN2's link to RK4-1 removes every relation on bill 304, SN3's included, and
        // sets invoice 2 and bill 304 to 4.
        List<String> lines = run("9000000002", "{event:'itemClick',key:'withdraw_match'},{event:'customEvent',key:'customcontrolap',"
                + "name:'withdrawMatch',args:{invoicesData:[{serialNo:'SN2',items:[{itemId:'1',column:'1',matchStatus:'3',"
                + "matchedInStockInfo:[{instockBillId:'304',instockItem:['RK4-1']}]},{itemId:'2',discountType:'1'}]}]}},"
                + "{event:'confirmCallBack',result:'Yes'}");
        Runs.assertLine(lines, "\"eventKey\":\"withdrawMatch\"");
        Runs.assertLine(lines, "success: 撤销成功！");
        assertTrue(QueryServiceHelper.query("rim_bill_match_relation", "id",
                new kd.bos.orm.query.QFilter("billid", "=", 304L).toArray()).isEmpty());
        assertEquals("4", status(2));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(304L, "rim_instock_bill").getString("match_status"));
        // an invoice and a stock-in bill whose second lines stay matched (SN2-2 to RK4-2) keep their matched headers, and
        // SN2-1, also matched to RK5-1, stays matched
        String line = "{goods_name:'电阻',num:50,detail_amount:250,discount_type:'2',line_match_status:'3'}";
        Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + DATA.replace(sub(2, "3"), "{serial_no:'SN2',items:[" + line + ","
                + line + "]}").replace("amount:500,line_match_status:'3'}", "amount:500,line_match_status:'3'},{uniqueid:'RK4-2',"
                + "line_match_status:'3'}").replace(rel(4, 305), "{serial_no:'SN2',invoice_seq:'2',show_seq:'2',billid:304,materialid:'RK4-2'}")
                .replace(rel(3, 304), "{serial_no:'SN2',invoice_seq:'1',show_seq:'1',billid:305,materialid:'RK5-1'}") + "},steps:["
                + OPEN + "[9000000002]}},{event:'customEvent',key:'customcontrolap',name:'withdrawMatch',args:{invoicesData:[{serialNo:'SN2',"
                + "items:[{itemId:'1',column:'1',matchStatus:'3',matchedInStockInfo:[{instockBillId:'304',instockItem:['RK4-1']}]}]}]}},"
                + "{event:'confirmCallBack',result:'Yes'}]}");
        assertEquals("3", status(2));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(304L, "rim_instock_bill").getString("match_status"));
        // Index 1 is SN2's record in seeding order.
        assertEquals("3", BusinessDataServiceHelper.load("rim_inv_special", "", null)[1].getDynamicObjectCollection("items").get(0)
                .getString("line_match_status"));
    }

    @Test
    void withdrawIsRefusedForConfirmedOrUnmatchedLines() {
        String ev = "{event:'customEvent',key:'customcontrolap',name:'withdrawMatch',args:{invoicesData:[";
        // In order: no lines, a confirmed invoice with status 7, and an unmatched line; none of
        // them reaches the confirm dialog.
        List<String> lines = run("9000000002", ev + "]}}," + ev + "{matchStatus:'7',items:[{itemId:'1'}]}]}},"
                + ev + "{items:[{itemId:'1',matchStatus:'1'}]}]}}");
        Runs.assertLine(lines, "tip: 请先选择发票明细。");
        Runs.assertLine(lines, "tip: 匹配结果已确认，无法撤销匹配。");
        Runs.assertLine(lines, "tip: 该匹配状态的发票无需撤销匹配。");
        Runs.assertNoLine(lines, "confirm[");
    }

    @Test
    void matchResultsOfChosenLinesAreShown() {
        // The view dialog gets totals from the given lines, 500.00 each, together with an empty
        // matchRule and type view.
        List<String> lines = run("9000000002", "{event:'customEvent',key:'customcontrolap',name:'viewMatchResults',args:{"
                + "invoicesData:[{serialNo:'SN2',items:[{itemId:'1',detailAmount:500,num:100,matchedInStockInfo:[{instockBillId:'304',"
                + "instockItem:['RK4-1']}]}]}]}}");
        Runs.assertLine(lines, "showForm rim_bill_match_handle Modal caption=匹配结果查看", "\"instockTotalAmount\":500.00",
                "\"invoiceTotalAmount\":500.00", "\"itemId\":\"RK4-1\"", "\"matchRule\":\"\"", "\"type\":\"view\"");
    }
}
