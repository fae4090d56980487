/*
 * Drives the unbinding page through run(), which wraps each step list with user 1, org 100, the
 * DATA fixture and the page opening, and prints invoices and relations. VAT and TRAIN fill the
 * search fields and run a query. Tests then select grid rows, run the unbinding or status
 * operation and answer its confirm or close callback. Results are checked in the output lines and,
 * for unbinding, in the expense records on OutsideServer's ledger.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.Runs;
import outside.OutsideServer;

/**
 * The unbinding page (rim_invoice_debinding): search fields, org picker, query, unbinding, status change, view.
 */
class DelExpenseRelationPluginTest {
    /**
     * S1 has two relations (E1, E3) and S2 none. S3 is a type-13 train ticket with voucher V9
     * bound to E2, which also holds S4 of org 200. User 1 is granted only org 200. The server
     * knows expenses X1 and X2.
     */
    private static final String DATA = "data:{bos_org:[{id:100},{id:200}],"
            + "rim_invoice:[{id:1,serial_no:'S1',invoice_type:3,invoice_code:'011',invoice_no:'0001',org:100,tenant_no:'tenant',"
            + "expense_status:'30'},{id:2,serial_no:'S2',invoice_type:3,invoice_code:'011',invoice_no:'0002',org:100,"
            + "tenant_no:'tenant',expense_status:'1'},{id:3,serial_no:'S3',invoice_type:13,org:100,tenant_no:'tenant',"
            + "expense_status:'65',vouch_no:'V9'},{id:4,serial_no:'S4',invoice_type:14,org:200,tenant_no:'tenant',expense_status:'60'}],"
            + "rim_inv_train:[{serial_no:'S3',train_num:'G101',sequence_no:'Z001',passenger_name:'张三'}],"
            + "rim_expense_relation:[{expense_id:'X1',expense_num:'E1',serial_no:'S1',status:'30'},"
            + "{expense_id:'X3',expense_num:'E3',serial_no:'S1',status:'30'},{expense_id:'X2',expense_num:'E2',serial_no:'S3',status:'65'},"
            + "{expense_id:'X2',expense_num:'E2',serial_no:'S4',status:'60'}],"
            + "imc_config:[{group:'rim_config',key:'callback_aws_status',value:'1'},{group:'fpy',key:'client_id',value:'c1'},"
            + "{group:'fpy',key:'client_secret',value:'s1'}],"
            + "bos_perm_grant:[{user:1,org:200,entity:'rim_invoice_debinding',perm_item:'47150e89000000ac'}]},"
            + "server:{clients:{c1:{secret:'s1'}},expenses:{X1:{expenseNum:'E1'},X2:{expenseNum:'E2'}}},";
    /**
     * Marks org as a multi-select base-data control, so it takes a list of ids as TRAIN does.
     */
    private static final String OPEN = "{open:'kd.imc.rim.formplugin.query.DelExpenseRelationPlugin',form:'rim_invoice_debinding',"
            + "controls:{org:'MulBasedataEdit'}},";
    /**
     * Code 011 with number 0001 finds S1 and so yields one grid row per relation: E1 and E3.
     */
    private static final String VAT = "{event:'propertyChanged',field:'invoice_type',value:'3'},"
            + "{event:'propertyChanged',field:'invoice_code',value:'011'},{event:'propertyChanged',field:'invoice_no',value:'0001'},"
            + "{event:'itemClick',key:'query'},";
    /**
     * Selects both orgs and searches by train number and sequence; only S3 matches.
     */
    private static final String TRAIN = "{event:'propertyChanged',field:'org',value:[100,200]},"
            + "{event:'propertyChanged',field:'invoice_type',value:'13'},{event:'propertyChanged',field:'train_num',value:'G101'},"
            + "{event:'propertyChanged',field:'sequence_no',value:'Z001'},{event:'itemClick',key:'query'},";

    /**
     * Every call is a separate run over a fresh copy of DATA.
     */
    private static List<String> run(String steps) {
        return Runs.run("{context:{userId:'1',orgId:100}," + DATA + "steps:[" + OPEN + steps + "],"
                + "print:['rim_invoice','rim_expense_relation']}");
    }

    @Test
    void typeShowsItsSearchFieldsAndClearsTheOthers() {
        // The invoice code is filled first. Switching the type to 13 must show the train fields
        // and clear the code, while org keeps the context org 100.
        List<String> lines = run("{event:'propertyChanged',field:'invoice_code',value:'011'},"
                + "{event:'propertyChanged',field:'invoice_type',value:'13'},{values:'org,invoice_code'}");
        Runs.assertLine(lines, "setVisible(true): invoice_date4,sequence_no,passenger_name,train_num");
        Runs.assertLine(lines, "values: org=[{", "\"fbasedataid\":100", "invoice_code=null");
    }

    @Test
    void orgPickerIsLimitedToPermittedOrgs() {
        // Only org 200 is granted, so the picker filter lists just 200.
        Runs.assertLine(run("{event:'beforeF7Select',field:'org'}"), "F7 org filters", "id in [200]");
    }

    @Test
    void queryFillsTheGridWithOneRowPerRelation() {
        // The VAT query puts S1's E3 relation in row 1. The TRAIN query that follows yields S3,
        // with passenger and status 65, in row 0.
        List<String> lines = run(VAT + "{entry:'entryentity2'}," + TRAIN + "{entry:'entryentity2'}");
        Runs.assertLine(lines, "row 1:", "\"serial_no2\":\"S1\"", "\"expense_num2\":\"E3\"", "\"view_invoice2\":\"查看发票\"");
        Runs.assertLine(lines, "row 0:", "\"serial_no2\":\"S3\"", "\"passenger_name2\":\"张三\"", "\"status2\":\"65\"");
    }

    @Test
    void queryRefusesMissingOrgOrCondition() {
        // Three refusals: a type with no other condition, an empty org list, and expense numbers
        // E7 and E8 that match nothing.
        Runs.assertLine(run("{event:'propertyChanged',field:'invoice_type',value:'3'},{event:'itemClick',key:'query'}"),
                "tip: 请输入查询条件。");
        Runs.assertLine(run("{event:'propertyChanged',field:'org',value:[]},{event:'itemClick',key:'query'}"), "tip: 请选择核算组织！");
        Runs.assertLine(run("{event:'propertyChanged',field:'invoice_type',value:'3'},"
                + "{event:'propertyChanged',field:'expense_num_tag',value:'E7,E8'},{event:'itemClick',key:'query'}"), "tip: 暂无查询结果。");
    }

    @Test
    void unbindDeletesTheRelationAndCallsBackWithTheHighestRemainingStatus() {
        // Unbinding S3 from X2 deletes its relation, clears V9 and resets S3 to expense_status
        // "1". The callback to X2 then lists only S4 with its status 60, the highest left.
        List<String> lines = run(TRAIN + "{event:'selectEntryRows',key:'entryentity2',rows:[0]},{event:'operation',op:'unbunding'},"
                + "{event:'confirmCallBack',callBackId:'bar_save',result:'Yes'}");
        Runs.assertLine(lines, "confirm[bar_save]", "发票解绑后将删除报销单与选中发票的对应关系");
        Runs.assertLine(lines, "rim_invoice:", "\"serial_no\":\"S3\"", "\"vouch_no\":\"\"", "\"expense_status\":\"1\"");
        // No printed relation may still pair S3 with a status.
        Runs.assertNoLine(lines, "\"serial_no\":\"S3\",\"status\"");
        JSONObject bill = OutsideServer.ledger().getJSONObject("expenses").getJSONObject("X2");
        assertEquals("60", bill.getString("status"));
        assertEquals("[\"S4\"]", bill.getString("serialNos"));
    }

    @Test
    void unbindStopsAtARowWithoutExpenseNumber() {
        // The operation before any query or selection gets the first tip. S2 has no relation, so
        // unbinding its row stops at row 1.
        List<String> lines = run("{event:'operation',op:'unbunding'},{event:'propertyChanged',field:'invoice_type',value:'3'},"
                + "{event:'propertyChanged',field:'invoice_code',value:'011'},{event:'propertyChanged',field:'invoice_no',value:'0002'},"
                + "{event:'itemClick',key:'query'},{event:'selectEntryRows',key:'entryentity2',rows:[0]},"
                + "{event:'operation',op:'unbunding'},{event:'confirmCallBack',callBackId:'bar_save',result:'Yes'}");
        Runs.assertLine(lines, "tip: 请选择需要解绑的发票。");
        Runs.assertLine(lines, "tip: 解除绑定失败：第1行发票没有关联报销单，无需解绑。");
    }

    @Test
    void statusChangeUpdatesRelationsAndClearsTheVoucherOfRecordedInvoices() {
        // asHashMap makes the callback return a map. Setting 60 updates S3's relation and invoice
        // status and clears its voucher.
        List<String> lines = run(TRAIN + "{event:'selectEntryRows',key:'entryentity2',rows:[0]},{event:'operation',op:'updatestatus'},"
                + "{event:'closedCallBack',actionId:'updatestatus',returnData:{status:'60'},asHashMap:true}");
        Runs.assertLine(lines, "showForm rim_confirm_status Modal callback=updatestatus");
        Runs.assertLine(lines, "rim_expense_relation:", "\"serial_no\":\"S3\"", "\"status\":\"60\"");
        Runs.assertLine(lines, "rim_invoice:", "\"serial_no\":\"S3\"", "\"expense_status\":\"60\"", "\"vouch_no\":\"\"");
    }

    @Test
    void statusAboveUnusedNeedsAnExpenseNumber() {
        // S2 has no relation, so setting status 60 straight from the callback is refused with its
        // number 0002.
        List<String> lines = run("{event:'propertyChanged',field:'invoice_type',value:'3'},{event:'propertyChanged',field:'invoice_code',"
                + "value:'011'},{event:'propertyChanged',field:'invoice_no',value:'0002'},{event:'itemClick',key:'query'},"
                + "{event:'selectEntryRows',key:'entryentity2',rows:[0]},"
                + "{event:'closedCallBack',actionId:'updatestatus',returnData:{status:'60'},asHashMap:true}");
        Runs.assertLine(lines, "tip: 修改状态失败：发票号码 “0002 ”未关联单据");
    }

    @Test
    void viewInvoiceOpensTheInvoice() {
        // Both VAT rows belong to S1, so row 1 opens invoice id 1 in view mode.
        Runs.assertLine(run(VAT + "{event:'hyperLinkClick',key:'entryentity2',field:'view_invoice2',row:1}"),
                "showForm rim_invoice pk=1 VIEW MainNewTabPage");
    }
}
