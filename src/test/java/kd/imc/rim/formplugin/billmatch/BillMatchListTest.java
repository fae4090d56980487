/*
 * Drives the bill-matching invoice list form through the host on a fixed data set. It checks the
 * printed control calls and tips, and for withdraw and modify also the statuses stored afterwards.
 * BASE supplies orgs, a grant for user 1, two suppliers, the buyer enterprise of org 101 and a
 * match rule. matched adds four invoices with one goods line each, a stock-in bill with one line,
 * and one match relation. run joins BASE with the extra data into one run for user 1 in org 101,
 * and each test appends form events as steps, which run in order.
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

/** The bill-matching invoice list. */
class BillMatchListTest {
    /**
     * Invoices and bills are dated today so they stay inside the invoice_date lower bound that the
     * list queries apply.
     */
    static final String TODAY = LocalDate.now().toString();
    /**
     * User 1 holds a grant on entity and item '*' with org 0, and user 2 has no grant at all,
     * which the permission test relies on. Supplier 202 is created by org 101, a child of org 100.
     */
    static final String BASE = "bos_org:[{id:100},{id:101,parent:100}],bos_perm_grant:[{user:1,org:0,entity:'*',perm_item:'*'}],"
            + "bd_supplier:[{id:201,number:'S001',name:'甲公司',createorg:100},{id:202,number:'S002',name:'乙公司',createorg:101}],"
            + "rim_enterprise:[{org:101,tax_no:'B1'}],"
            + "rim_bill_match_rule:[{id:2232029081094919168,invoice_amount:true,percent_abs_amount:'0',percent_amount:5}]";
    /**
     * Each test closes this open step with the preselected row ids, for example "[]}" for none.
     */
    static final String OPEN = "{open:'kd.imc.rim.formplugin.billmatch.BillMatchPlugin',form:'rim_invoice_billmatch',selected:";

    /** An invoice of buyer B1 and org 101 dated today (special paper, sub-table rim_inv_special). */
    static String inv(long id, String saler, String status, String more) {
        // The raw value of more is spliced inside the object, so a non-empty value must begin with
        // a comma, as in ",expense_status:'30'". invoice_code is always empty and org is always
        // 101.
        return "{id:" + id + ",serial_no:'SN" + id + "',invoice_code:'',invoice_no:'NO" + id + "',saler_name:'" + saler
                + "',buyer_tax_no:'B1',invoice_type:3,invoice_date:'" + TODAY + "',org:101,match_status:'" + status + "'" + more + "}";
    }

    /** The invoice's sub-table with one line. */
    static String line(long id, String goods, int num, int amount, String status) {
        // unit_price uses integer division: 500 over 100 gives 5, and 300 over 3 gives 100. num
        // must not be zero.
        return "{serial_no:'SN" + id + "',tenant_no:'tenant',invoice_code:'',invoice_no:'NO" + id + "',items:[{goods_name:'" + goods + "',num:" + num + ",unit_price:"
                + (amount / num) + ",detail_amount:" + amount + ",line_match_status:'" + status + "'}]}";
    }

    /** Invoice 9000000004 (甲公司) matched to stock-in line RK4-1 of bill 304, beside the given invoices and lines. */
    static String matched(String invoices, String lines) {
        // The fixed invoices are 9000000001 (status 1), 9000000002 (status 4) and 9000000004
        // (status 3), all from 甲公司, and 9000000003 (status 5) from 乙公司. Extra invoices and lines
        // are appended after them, so each must begin with a comma.
        return "rim_invoice:[" + inv(9000000001L, "甲公司", "1", "") + "," + inv(9000000002L, "甲公司", "4", "")
                + "," + inv(9000000003L, "乙公司", "5", "") + "," + inv(9000000004L, "甲公司", "3", "") + invoices + "],"
                + "rim_inv_special:[" + line(9000000001L, "*电子*电阻", 100, 500, "1") + "," + line(9000000002L, "电感", 20, 500, "1")
                + "," + line(9000000003L, "钢板", 3, 300, "1") + "," + line(9000000004L, "二极管", 10, 200, "3") + lines + "],"
                + "rim_instock_bill:[{id:304,billno:'RK4',supplier:201,org:101,issue_date:'" + TODAY + "',match_status:'3',items:["
                + "{uniqueid:'RK4-1',material_seq:1,material_name:'二极管',num:10,amount:200,line_match_status:'3'}]}],"
                + "rim_bill_match_relation:[{serial_no:'SN9000000004',invoice_seq:'1',show_seq:'1',billid:304,billno:'RK4',"
                + "materialid:'RK4-1',match_degree:100}]";
    }

    /**
     * The plain data set, with no extra invoices or lines.
     */
    static final String MATCHED = matched("", "");

    static List<String> run(String data, String steps) {
        // Every invoice in the data belongs to org 101, the org of the run context.
        return Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "," + data + "},steps:[" + steps + "]}");
    }

    @Test
    void listOpensOnTheBusiestSupplier() {
        List<String> lines = run(MATCHED, OPEN + "[]}");
        // By default statuses 1, 4 and 5 are listed. That gives 甲公司 two invoices (…01 and …02) and
        // 乙公司 one (…03), and the status 3 invoice is not counted. The busier supplier 甲公司 is
        // focused, so the query filters on its name.
        Runs.assertLine(lines, "typetree addNode: -1=全部 [201=甲公司(2); 202=乙公司(1)]");
        Runs.assertLine(lines, "billlistap query filters: [match_status in [1, 4, 5], org.id = 101, invoice_date >=",
                "saler_name = 甲公司]");
    }

    @Test
    void listWithoutPermittedOrgIsEmptied() {
        // User 2 has no grant row, so no org is permitted: a tip is shown and the list is cleared.
        List<String> lines = Runs.run("{context:{userId:'2',orgId:101},data:{" + BASE + "},steps:[" + OPEN + "[]}]}");
        Runs.assertLine(lines, "tip: 请先授予【三单匹配列表单独权限】权限");
        Runs.assertLine(lines, "billlistap clearData");
    }

    @Test
    void defaultSchemeGivesTheConditionsAndTheOrg() {
        // The default saved scheme sets org 101 and status 3. Only 9000000004 has status 3, so the
        // counts become 1 and 0 and the query uses that status list.
        List<String> lines = run(MATCHED + ",bos_filter_scheme:[{form_id:'rim_invoice_billmatch',user:1,is_default:true,"
                + "scheme:'[{\"FieldName\":[\"org.id\"],\"id\":[101]},{\"FieldName\":[\"match_status\"],\"Compare\":[\"in\"],"
                + "\"Value\":[\"3\"]}]'}]", OPEN + "[]}");
        Runs.assertLine(lines, "typetree addNode: -1=全部 [201=甲公司(1); 202=乙公司(0)]");
        Runs.assertLine(lines, "query filters: [match_status in [3], org.id = 101, invoice_type in", "saler_name = 甲公司]");
    }

    @Test
    void filterPanelInitBuildsTheTreeOnce() {
        // Statuses 1 and 3 keep 9000000001 and 9000000004, both from 甲公司, giving counts of 2 and
        // 0. A second init follows with no columns.
        List<String> lines = run(MATCHED, OPEN + "[]},{event:'filterContainerInit',columns:[{field:'org.id',type:'common',"
                + "values:[101]},{field:'invoice_date',type:'date',values:['63']},{field:'match_status',type:'common',"
                + "values:['1','3']}]},{event:'filterContainerInit',columns:[]}");
        Runs.assertLine(lines, "typetree addNode: -1=全部 [201=甲公司(2); 202=乙公司(0)]");
        // The tree is built once on open and once on the first panel init. The second, empty init
        // adds no further build.
        assertEquals(2, lines.stream().filter(l -> l.contains("typetree addNode")).count());
    }

    @Test
    void searchRebuildsTreeAndList() {
        List<String> lines = run(MATCHED, OPEN + "[]},{event:'filterContainerInit',columns:[{field:'org.id',values:[101]}]},"
                + "{event:'filterSearch',customfilter:[{FieldName:['match_status'],Compare:['in'],Value:['5']}]},"
                + "{event:'filterSearch',fastfilter:[{FieldName:['invoice_no','saler_name'],Value:['NO']}]}");
        // Status 5 leaves only 9000000003, so 乙公司 has one invoice, is ordered first and becomes
        // the supplier filter.
        Runs.assertLine(lines, "typetree addNode: -1=全部 [202=乙公司(1); 201=甲公司(0)]");
        Runs.assertLine(lines, "query filters: [match_status in [5], org.id = 101", "saler_name = 乙公司]");
        // After the fast-filter search the tree focus returns to the root node -1.
        Runs.assertLine(lines, "typetree focusNode -1");
        // The fast filter becomes one OR of like conditions over both named fields, placed ahead
        // of the org filter.
        Runs.assertLine(lines, "query filters: [(invoice_no like %NO% OR saler_name like %NO%), org.id = 101, invoice_type in");
    }

    @Test
    void supplierIsFoundByCodeOrName() {
        // The text s002 finds supplier 202 with code S002, so the code match ignores case. An
        // unknown name gives a not-found tip, and text that is only a blank asks for input.
        List<String> lines = run(MATCHED, OPEN + "[]},{event:'search',key:'searchap',text:'s002'},"
                + "{event:'search',key:'searchap',text:'丙'},{event:'search',key:'searchap',text:' '}");
        Runs.assertLine(lines, "typetree focusNode 202");
        Runs.assertLine(lines, "tip: 未找到“丙”相关的节点。");
        Runs.assertLine(lines, "tip: 请输入编码或名称后按回车键。");
    }

    @Test
    void treeNodeNarrowsTheListToTheSupplier() {
        List<String> lines = run(MATCHED, OPEN + "[]},{event:'treeNodeClick',node:'202'},{event:'treeNodeClick',node:'-1'}");
        Runs.assertLine(lines, "invoice_date >=", "saler_name = 乙公司]");
        Runs.assertLine(lines, "typetree focusNode 202");
        // The last query, issued after clicking root -1, carries no supplier name filter.
        String last = lines.stream().filter(l -> l.contains("query filters")).reduce((a, b) -> b).get();
        assertTrue(!last.contains("saler_name"), last);
        Runs.assertLine(lines, "typetree focusNode -1");
    }

    @Test
    void refreshClearsTheSelection() {
        // The refresh clears the preselected row before the list reloads.
        List<String> lines = run(MATCHED, OPEN + "[9000000001]},{event:'itemClick',key:'refresh'}");
        Runs.assertLine(lines, "[rim_invoice_billmatch] clearSelection");
        Runs.assertLine(lines, "[rim_invoice_billmatch] refresh");
    }

    @Test
    void withdrawRemovesTheRelationAndResetsStatuses() {
        // Withdrawing the only matched invoice and confirming Yes deletes its relation. The
        // invoice, the bill and the bill line then all hold status 4.
        run(MATCHED, OPEN + "[9000000004]},{event:'itemClick',key:'withdraw_match'},{event:'confirmCallBack',result:'Yes'}");
        assertTrue(QueryServiceHelper.query("rim_bill_match_relation", "id", null).isEmpty());
        assertEquals("4", status("rim_invoice", 9000000004L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(304L, "rim_instock_bill");
        assertEquals("4", bill.getString("match_status"));
        assertEquals("4", bill.getDynamicObjectCollection("items").get(0).getString("line_match_status"));
    }

    @Test
    void withdrawIsRefusedForUnmatchedConfirmedUsedAndTooMany() {
        // 101 copies of one id, one more than the 100 the tip allows.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            many.append(i == 0 ? "" : ",").append(9000000004L);
        }
        // The extra invoices are 9000000005 with status 7 and 9000000006 with status 3 but
        // expense_status 30. The select and withdraw pairs meet one refusal each, in turn: nothing
        // selected, status 1, status 7 (already confirmed), an invoice that is in use, and 101
        // rows.
        List<String> lines = run(matched("," + inv(9000000005L, "甲公司", "7", "") + ","
                + inv(9000000006L, "甲公司", "3", ",expense_status:'30'"), ""), OPEN + "[]},{event:'itemClick',key:'withdraw_match'},"
                + "{event:'select',rows:[9000000001]},{event:'itemClick',key:'withdraw_match'},"
                + "{event:'select',rows:[9000000005]},{event:'itemClick',key:'withdraw_match'},"
                + "{event:'select',rows:[9000000006]},{event:'itemClick',key:'withdraw_match'},"
                + "{event:'select',rows:[" + many + "]},{event:'itemClick',key:'withdraw_match'}");
        Runs.assertLine(lines, "tip: 请先选择发票。");
        Runs.assertLine(lines, "tip: 该匹配状态的发票无需撤销匹配。");
        Runs.assertLine(lines, "tip: 匹配结果已确认，无法撤销匹配。");
        Runs.assertLine(lines, "tip: 只有未用的发票可以撤销匹配。");
        Runs.assertLine(lines, "tip: 所选择需要撤销的发票数量超过了100，请减少一些数量。");
        // Every attempt stops before the confirm dialog.
        Runs.assertNoLine(lines, "confirm[");
    }

    @Test
    void modifiedStatusGoesToInvoiceAndGoodsLines() {
        // Choosing status 6 in the modal callback updates 9000000003. It also updates the goods
        // line in the sub-table.
        List<String> lines = run(MATCHED, OPEN + "[9000000001,9000000003]},{event:'itemClick',key:'modify_match_status'},"
                + "{event:'closedCallBack',actionId:'modifyMatchStatus',returnData:'6'}");
        Runs.assertLine(lines, "showForm rim_modify_match_status Modal caption=修改匹配状态 callback=modifyMatchStatus");
        Runs.assertLine(lines, "success: 修改匹配状态成功！");
        assertEquals("6", status("rim_invoice", 9000000003L));
        // The first loaded sub-table row is checked, and its line status must be 6 as well.
        DynamicObject sub = BusinessDataServiceHelper.load("rim_inv_special", "", null)[0];
        assertEquals("6", sub.getDynamicObjectCollection("items").get(0).getString("line_match_status"));
    }

    @Test
    void modifyIsRefusedAndWithdrawnInvoiceWithMatchedLineRollsBack() {
        // 9000000007 has status 4, yet its single line has status 3. Modify on 9000000004 is
        // refused at once. With 9000000001 and 9000000007 selected, the line check fails and the
        // transaction rolls back, so 9000000001 keeps status 1 even though it comes first in the
        // selection.
        List<String> lines = run(matched("," + inv(9000000007L, "甲公司", "4", ""), "," + line(9000000007L, "x", 1, 1, "3")),
                OPEN + "[9000000004]},{event:'itemClick',key:'modify_match_status'},"
                + "{event:'select',rows:[9000000001,9000000007]},{event:'closedCallBack',actionId:'modifyMatchStatus',returnData:'1'}");
        Runs.assertLine(lines, "tip: 所选发票的匹配状态为“已匹配”，不支持修改匹配状态。");
        Runs.assertLine(lines, "tip: 发票NO9000000007存在已匹配状态的明细行，请先对明细行撤销匹配再操作。");
        Runs.assertLine(lines, "transaction rolled back");
        assertEquals("1", status("rim_invoice", 9000000001L));
    }

    @Test
    void startMatchOpensTheWorkbenchWithTheInvoices() {
        // Invoices …01, …02 and …04 share seller 甲公司 (supplier 201, code S001) and buyer B1. The
        // workbench parameters carry these, the count 3 and bill number RK4.
        List<String> lines = run(MATCHED, OPEN + "[]},{event:'select',rows:[9000000001,9000000002,9000000004]},"
                + "{event:'itemClick',key:'start_match'},{event:'closedCallBack',actionId:'startMatchCallback'}");
        Runs.assertLine(lines, "showForm rim_bill_match_start MainNewTabPage callback=startMatchCallback",
                "\"billlist\":[9000000001,9000000002,9000000004]", "\"buyerTaxNo\":\"B1\"", "\"supplierId\":\"201\"",
                "\"supplierAccoutId\":\"S001\"", "\"invoiceTotalNum\":3", "\"instockBillNo\":\"RK4\"");
        // Closing the workbench through its callback refreshes the list.
        Runs.assertLine(lines, "[rim_invoice_billmatch] refresh");
    }

    @Test
    void startMatchIsRefusedForMixedOrMatchingInvoices() {
        // 9000000008 has status 2 and 9000000009 has buyer B2. The three tries fail in order on
        // two sellers (…01 and …03), on a status 2 invoice, and on a different buyer, so no form
        // is ever shown.
        List<String> lines = run(matched("," + inv(9000000008L, "甲公司", "2", "") + ","
                + inv(9000000009L, "甲公司", "1", ",buyer_tax_no:'B2'"), ""), OPEN + "[9000000001,9000000003]},"
                + "{event:'itemClick',key:'start_match'},{event:'select',rows:[9000000001,9000000008]},"
                + "{event:'itemClick',key:'start_match'},{event:'select',rows:[9000000001,9000000009]},"
                + "{event:'itemClick',key:'start_match'}");
        Runs.assertLine(lines, "tip: 请选择同一销方的发票。");
        Runs.assertLine(lines, "tip: 发票NO9000000008的匹配状态为匹配中，不能操作开始匹配。");
        Runs.assertLine(lines, "tip: 所选发票的购方不一致，无法批量操作。");
        Runs.assertNoLine(lines, "showForm");
    }

    @Test
    void matchRelationOfOneInvoiceIsShown() {
        // Two selected rows get the one-invoice tip and unmatched 9000000002 is refused. Matched
        // 9000000004 opens a view that shows stock-in and invoice totals of 200 and links invoice
        // item 1.
        List<String> lines = run(MATCHED, OPEN + "[9000000001,9000000004]},{event:'itemClick',key:'check_match_relation'},"
                + "{event:'select',rows:[9000000002]},{event:'itemClick',key:'check_match_relation'},"
                + "{event:'select',rows:[9000000004]},{event:'itemClick',key:'check_match_relation'}");
        Runs.assertLine(lines, "tip: 请选择一张发票。");
        Runs.assertLine(lines, "tip: 发票未匹配，无法查看匹配关系。");
        Runs.assertLine(lines, "showForm rim_bill_match_handle Modal caption=匹配结果查看 callback=handMatchCallBack",
                "\"instockTotalAmount\":200.00", "\"invoiceTotalAmount\":200.00", "\"matchedInvoices\":[{\"invoiceItem\":[\"1\"],"
                + "\"invoiceNo\":\"NO9000000004\"}]", "\"type\":\"view\"");
    }

    /**
     * Works for both invoices and bills, since each stores match_status.
     */
    static String status(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("match_status");
    }
}
