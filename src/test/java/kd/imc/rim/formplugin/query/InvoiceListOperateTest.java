/*
 * Drives the invoice query list plugin through scripted runs and checks the output lines each run
 * returns. Each test builds one JSON document for Runs.run with a context, seed data, an optional
 * fake cloud server, a list of steps and the entities to print. The steps open the list with a
 * query type and a row selection, then fire toolbar clicks, confirm answers and dialog close
 * callbacks in the order the plugin would receive them. The helpers only join text, so each piece
 * they return ends with a comma to fit inside its JSON object or array.
 */
package kd.imc.rim.formplugin.query;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * The invoice query list: its toolbar and the handlers it hands keys to.
 */
class InvoiceListOperateTest {

    /** S1 special paper (org 100), S2 数电普票 in use (org 100, tagged, signed), S3 数电专票 (org 101). */
    static final String INVOICES = "rim_invoice:[{id:1,serial_no:'S1',invoice_type:3,invoice_code:'011001900111',invoice_no:'00000001',"
            + "org:100,invoice_date:'2024-05-10 10:20:30',buyer_tax_no:'T1',saler_name:'甲公司',invoice_amount:100,total_tax_amount:13,"
            + "total_amount:113,expense_status:'1',original_state:'0',collect_type:'3',collect_user_entry:[{collect_user:100}],"
            + "items:[{goods_name:'办公用品',num:2,detail_amount:100,tax_rate:'13%',tax_amount:13}]},"
            + "{id:2,serial_no:'S2',invoice_type:24,invoice_no:'24110000000000000002',org:100,invoice_date:'2024-05-11 09:00:00',"
            + "buyer_tax_no:'T1',invoice_amount:200,total_amount:212,expense_status:'30',original_state:'1',tag:'已核对',"
            + "collect_user_entry:[{collect_user:100},{collect_user:200}]},"
            + "{id:3,serial_no:'S3',invoice_type:23,invoice_no:'24110000000000000003',org:101,invoice_date:'2024-05-12 14:00:00',"
            + "buyer_tax_no:'T9',invoice_amount:300,total_amount:339,expense_status:'1',original_state:'0'}]";

    /**
     * BASE opens the data object without closing it, so whatever follows must go on inside data.
     * The context user 100 and org 100 match the org of invoices 1 and 2 and the collector entries
     * of user 100.
     */
    static final String BASE = "context:{userId:'100',orgId:100},data:{bos_org:[{id:100,name:'总公司'},{id:101,name:'分公司'}],"
            + "bos_user:[{id:100,name:'张三'},{id:200,name:'李四'}],";

    /**
     * A single grant row for user 100 with org 0 and wildcard entity and item; tests that swap it
     * for per-org grants see fewer toolbar items and get permission tips.
     */
    static final String GRANT = "bos_perm_grant:[{user:100,org:0,entity:'*',perm_item:'*'}],";

    /**
     * Cloud client id and secret; calls succeed only when the run's server section also lists
     * client c1 with secret s1, and the run without this config expects every invoice to fail.
     */
    static final String CLOUD = "imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'s1'}],";

    /** A run on the three invoices; data and server are extra JSON members (each ending with a comma), print names entities. */
    static List<String> run(String data, String server, String steps, String print) {
        // data is spliced in just before INVOICES inside the data object, so it must end with a
        // comma; server goes after the data object is closed. Each step ends with a comma, so the
        // last one leaves a trailing comma before the closing bracket.
        return Runs.run("{" + BASE + GRANT + data + INVOICES + "}," + server + "steps:[" + steps + "],print:[" + print + "]}");
    }

    /**
     * Each list step opens the form again with its own selection, so later clicks act on the ids
     * given here; an empty string means nothing is selected, and invoicetype is always '0'.
     */
    static String list(String queryType, String selected) {
        return "{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',params:{querytype:'" + queryType
                + "',invoicetype:'0'},selected:[" + selected + "]},";
    }

    static String click(String key) {
        return "{event:'itemClick',key:'" + key + "'},";
    }

    /**
     * returnData is spliced in raw, so callers pass JSON: a quoted string such as 'rows:101' for
     * picker results, null, or an object.
     */
    static String closed(String actionId, String returnData) {
        return "{event:'closedCallBack',actionId:'" + actionId + "',returnData:" + returnData + "},";
    }

    @Test
    void toolbarFollowsQueryTypeConfigurationAndPermissions() {
        // The three list steps yield one items line per query type, and the F7 filter on
        // invoice_type.name shows which type ids the list offers.
        List<String> lines = run("", "", list("ticket_pool", "") + list("person_ticket", "") + list("recorded", "")
                + "{event:'filterF7',field:'invoice_type.name'},", "");
        // Square brackets hold the sub-items of the item before them, for example export_config
        // under export.
        Runs.assertLine(lines, "items: delete_invoice add_expense add_vouch update_vouch export[export_config] item_org[change_org change_taxorg] "
                + "download_invoice[download_xml download_inv_attach] down_tax_file item_import[download_template import_result] "
                + "invoice_sign[invoice_unsign] invoice_detail invoice_tag modify_deduction_flag refresh close");
        Runs.assertLine(lines, "items: collect_invoice class_invoice relay_invoice invoice_detail invoice_check delete_person_invoice refresh close");
        Runs.assertLine(lines, "items: recorded_commit recorded_update recorded_revoke maintain_recorded_purpose maintain_recorded_time refresh close");
        Runs.assertLine(lines, "filter F7 invoice_type.name filters: [id in [3, 4, 2, 28, 5, 6, 7, 8, 23, 24, 25, 26]]");
        // With noperm_btn_hide set to '1', grants given per org and a query config that shows
        // download_invoice and hides invoice_tag, the run expects only download_invoice, export,
        // refresh and close. Invoices 1 and 3 sit in orgs 100 and 101, and the download click
        // expects a tip naming org 100.
        lines = Runs.run("{" + BASE + "rim_config:[{type:'rim_config',key:'noperm_btn_hide',value:'1'}],"
                + "bos_perm_grant:[{user:100,org:100,entity:'rim_invoice',perm_item:'47150e89000000ac'},"
                + "{user:100,org:101,entity:'rim_invoice',perm_item:'47150e89000000ac'},{user:100,org:100,entity:'rim_invoice',perm_item:'4730fc9f000004ae'},"
                + "{user:100,org:101,entity:'rim_invoice',perm_item:'23+Y3P5F6LEE'},{user:100,org:101,entity:'rim_invoice',perm_item:'4XI+65QZEGGD'}],"
                + "rim_query_config:[{configtype:'1',billstatus:'B',querytype:'ticket_pool',entryentity:[{itemkey:'download_invoice',show:true},"
                + "{itemkey:'invoice_tag',show:false}]}]," + INVOICES + "},steps:[" + list("ticket_pool", "1,3")
                + "{event:'itemClick',key:'download_invoice',op:'download_invoice'}]}");
        Runs.assertLine(lines, "items: download_invoice export[export_config] refresh close");
        Runs.assertLine(lines, "tip: 组织【总公司】无“发票主表”的“导出发票文件”权限");
        // invoicetype '3' with grants for org 100 only leaves export with its config item plus
        // refresh and close.
        lines = Runs.run("{" + BASE + "rim_config:[{type:'rim_config',key:'noperm_btn_hide',value:'1'}],"
                + "bos_perm_grant:[{user:100,org:100,entity:'rim_invoice',perm_item:'47150e89000000ac'},"
                + "{user:100,org:100,entity:'rim_invoice',perm_item:'29ROM/MNM/2K'}]," + INVOICES + "},steps:["
                + "{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',params:{querytype:'ticket_pool',invoicetype:'3'}}]}");
        Runs.assertLine(lines, "items: export[export_config] refresh close");
    }

    @Test
    void addExpenseSavesTheBillOnUnusedInvoices() {
        // Invoices 1 and 3 both have expense_status '1', so the dialog opens with serials S1,S3
        // and each serial is followed by a comma. The asHashMap return saves one relation row per
        // serial with the returned status. The second selection holds invoice 2, whose status is
        // '30', so it is refused with a tip.
        List<String> lines = run("", "", list("ticket_pool", "1,3") + click("add_expense")
                + "{event:'closedCallBack',actionId:'add_expense',asHashMap:true,returnData:{expense_num:'BX-100',expense_id:'8001',expense_status:'30'}},"
                + list("ticket_pool", "1,2") + click("add_expense"), "'rim_expense_relation'");
        Runs.assertLine(lines, "showForm rim_add_expense Modal callback=add_expense params={\"serials\":\"S1,S3,\"}");
        Runs.assertLine(lines, "rim_expense_relation:", "\"serial_no\":\"S3\"", "\"expense_num\":\"BX-100\"", "\"status\":\"30\"");
        Runs.assertLine(lines, "tip: 部分发票在用或者已用，请选择“未用”状态的发票进行。");
    }

    @Test
    void addVouchWritesTheDialogsVoucherOnTheInvoices() {
        // The first dialog returns a voucher for S1 and S2, which is written on both invoices. The
        // empty selection gets the select-first tip. Invoice 1 now carries a voucher, so selecting
        // 1 and 3 asks for confirmation, and after Yes the dialog gets isVouchSerials listing S1.
        List<String> lines = run("", "", list("ticket_pool", "1,2") + click("add_vouch") + closed("add_vouch",
                "{serials:'S1,S2,',vouch_id:'9001',vouch_no:'记-0001',business_date:'2024-05-31',account_date:'2024-05-31'}")
                + list("ticket_pool", "") + click("add_vouch") + list("ticket_pool", "1,3") + click("add_vouch")
                + "{event:'confirmCallBack',result:'Yes'}", "'rim_invoice'");
        Runs.assertLine(lines, "showForm rim_add_vouch Modal callback=add_vouch params={\"serials\":\"S1,S2,\",\"isVouchSerials\":\"\"}");
        Runs.assertLine(lines, "confirm[add_vouch] YesNo: 所选发票中有发票已有凭证信息");
        Runs.assertLine(lines, "showForm rim_add_vouch", "\"serials\":\"S1,S3,\"", "\"isVouchSerials\":\"S1,\"");
        Runs.assertLine(lines, "success: 操作成功");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"vouch_no\":\"记-0001\"");
        Runs.assertLine(lines, "tip: 请先选择发票");
    }

    @Test
    void updateVouchReadsTheLedgerVoucherOfTheRelatedBill() {
        // Invoice 1 reaches voucher 9001 through its relation to bill 7001 and the ai_bizvoucher
        // row, and takes its number and booked date. Bill 7002 has no ai_bizvoucher row, so N2 is
        // reported as having no voucher. Invoice 3 has no expense link, so its number is listed in
        // the tip.
        List<String> lines = Runs.run("{" + BASE + GRANT + "rim_invoice:[{id:1,serial_no:'S1',invoice_no:'N1',org:100,expense_num:'BX-1',vouch_no:'手工'},"
                + "{id:2,serial_no:'S2',invoice_no:'N2',org:100,expense_num:'BX-2',vouch_no:'手工'},{id:3,serial_no:'S3',invoice_no:'N3',org:100}],"
                + "rim_expense_relation:[{serial_no:'S1',expense_id:'7001',expense_num:'BX-1',entityid:'er_bill'},"
                + "{serial_no:'S2',expense_id:'7002',expense_num:'BX-2',entityid:'er_bill'}],"
                + "rim_expense:[{expense_id:'7001',expense_num:'BX-1'},{expense_id:'7002',expense_num:'BX-2'}],"
                + "ai_bizvoucher:[{sourcebill:'er_bill',sourcebillid:7001,glvoucherid:9001,bizdate:'2024-06-01',bookeddate:'2024-06-30'}],"
                + "gl_voucher:[{id:9001,billno:'记-0009'}]},steps:[" + list("ticket_pool", "1") + click("update_vouch")
                + list("ticket_pool", "1,2") + click("update_vouch") + list("ticket_pool", "3") + click("update_vouch")
                + "],print:['rim_invoice']}");
        Runs.assertLine(lines, "success: 操作成功");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":1", "\"vouch_id\":\"9001\"", "\"vouch_no\":\"记-0009\"",
                "\"vouch_account_date\":\"2024-06-30 00:00:00\"");
        Runs.assertLine(lines, "success: 发票： N2，未查询到单据关联的凭证信息。");
        Runs.assertLine(lines, "tip: 所选发票中有未关联单据或凭证数据，请检查后重试： [N3]。");
    }

    @Test
    void deleteMarksTheInvoicesDeletedAfterConfirming() {
        // A confirm dialog comes before the delete, and a second click with nothing selected gets
        // the select-first tip instead.
        List<String> lines = run("", "", list("ticket_pool", "1,3") + click("delete_invoice") + "{event:'confirmCallBack',result:'Yes'},"
                + list("ticket_pool", "") + click("delete_invoice"), "'rim_invoice'");
        Runs.assertLine(lines, "confirm[delete_invoice] YesNo: 删除后数据无法查看，确认删除？");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":3", "\"delete\":\"0\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"delete\":\"1\"");
        Runs.assertLine(lines, "tip: 请先选择发票");
    }

    @Test
    void signSummarisesTheInvoicesNotYetInTheTargetState() {
        // Invoice 2 has original_state '1', so the sign form lists only S1, with its type name and
        // total shown to two decimals. Closing with serialNos S1 reports success, and the later
        // unsign click on invoice 1 expects the no-invoice tip.
        List<String> lines = run("", "", list("ticket_pool", "1,2") + "{event:'itemClick',key:'invoice_sign',op:'invoice_sign'},"
                + closed("invoice_sign", "{serialNos:'S1'}") + list("ticket_pool", "1") + click("invoice_unsign"), "");
        Runs.assertLine(lines, "showForm rim_inv_collect_sign", "增值税专用发票", "113.00", "S1", "\"status\":\"1\"");
        Runs.assertLine(lines, "success: 签收成功。");
        Runs.assertLine(lines, "tip: 无发票可签收!");
    }

    @Test
    void invoiceDetailGroupsSerialsByDetailType() {
        // Serials are grouped into a JSON map keyed by invoice type, 24 to S2 and 3 to S1, and the
        // map is passed as a string param. With no selection the detail page still opens.
        List<String> lines = run("", "", list("ticket_pool", "1,2") + click("invoice_detail") + list("ticket_pool", "") + click("invoice_detail"), "");
        Runs.assertLine(lines, "showForm rim_invoice_query_detail MainNewTabPage params={\"serialNoMapStr\":\"{\\\"24\\\":[\\\"S2\\\"],\\\"3\\\":[\\\"S1\\\"]}\"}");
        Runs.assertLine(lines, "showForm rim_invoice_query_detail MainNewTabPage");
    }

    @Test
    void tagIsConfirmedWhenOneIsThereAndSavedOnAllSelected() {
        // Invoice 2 already has a tag, so a confirm comes first. The returned quoted string is
        // then written on every selected invoice, including invoice 1, while a null return leaves
        // invoice 2's tag as it was.
        List<String> lines = run("", "", list("ticket_pool", "1,2") + click("invoice_tag") + "{event:'confirmCallBack',result:'Yes'},"
                + closed("invoice_tag", "'已付款'"), "'rim_invoice'");
        Runs.assertLine(lines, "confirm[invoice_tag] YesNo: 所选发票已有标注信息，确认修改？");
        Runs.assertLine(lines, "showForm rim_edit_tag Modal callback=invoice_tag");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":1", "\"tag\":\"已付款\"");
        lines = run("", "", list("ticket_pool", "1,2") + click("invoice_tag") + "{event:'confirmCallBack',result:'Yes'},"
                + closed("invoice_tag", "null"), "'rim_invoice'");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"tag\":\"已核对\"");
    }

    @Test
    void personalDeleteRemovesOnlyTheCurrentUsersCollectorRows() {
        // The personal list filters on collector user 100. Deleting invoice 2 drops only user
        // 100's collector row, keeps user 200's, and the no-line check shows user 100's row is
        // gone.
        List<String> lines = run("", "", list("person_ticket", "2") + click("delete_person_invoice") + "{event:'confirmCallBack',result:'Yes'}",
                "'rim_invoice'");
        Runs.assertLine(lines, "list filters: [collect_user_entry.collect_user = 100]");
        Runs.assertLine(lines, "success: 发票删除成功。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"collect_user_entry\":[{", "\"collect_user\":200");
        Runs.assertNoLine(lines, "\"collect_user\":100,\"rim_user\":0},{");
    }

    @Test
    void relayHandsUnusedInvoicesToTheChosenUser() {
        // The user picker returns user 200. Invoice 2 is not unused, so it fails, giving two
        // successes and one failure. Invoice 3 had no collector rows and gets user 200 as both
        // collect_user and rim_user.
        List<String> lines = run("", "", list("person_ticket", "1,2,3") + click("relay_invoice") + closed("relay_invoice", "'rows:200'"),
                "'rim_invoice'");
        Runs.assertLine(lines, "showForm bos_listf7 billFormId=bos_user");
        Runs.assertLine(lines, "message: 发票指派详情：成功2条，失败1条。 | detail: 非未用发票不能指派：发票24110000000000000002");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":1", "\"collect_user\":200");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":3", "\"collect_user\":200,\"rim_user\":200");
    }

    @Test
    void deductionFlagDialogTakesOneInvoiceTypeAtATime() {
        // Invoices 2 and 3 have types 24 and 23, so the mixed selection is refused. Invoice 2
        // alone opens the dialog with type 24, and the asList return of one number counts as zero
        // successes and one failure.
        List<String> lines = run("", "", list("ticket_pool", "2,3") + click("modify_deduction_flag") + list("ticket_pool", "2")
                + click("modify_deduction_flag") + "{event:'closedCallBack',actionId:'modify_deduction_flag',asList:true,"
                + "returnData:['24110000000000000002']}", "");
        Runs.assertLine(lines, "tip: 所选发票有多种发票类型，单次操作只支持同一种发票类型，请重新选择");
        Runs.assertLine(lines, "showForm rim_modify_deduction_flag", "\"invoiceType\":24");
        Runs.assertLine(lines, "message: 修改是否可抵扣：成功0条，失败1条。");
    }

    /** The list inside the personal-ticket tree page: new tags rebuild the tree, close closes the page. */
    @Test
    void classTagsRebuildTheTreeAndCloseClosesThePage() {
        // Format template whose parent is the tree page, so the list runs inside it; %s takes the
        // selected ids.
        String list = "{open:'kd.imc.rim.formplugin.query.InvoiceListPlugin',form:'rim_invoice',parent:'rim_personticket_query',selected:[%s]},";
        // The tree page is opened and initialized before the list, so the tree holds node 0 plus
        // the user's two classes. Picking classes 61 and 62 for invoices 1 and 2 joins both names
        // on invoice 2. The hyperlink on invoice 3 followed by a return of 62 leaves only class
        // 62. An empty selection gets a tip, and the close item closes the parent page.
        List<String> lines = run("rim_invoice_class:[{id:61,name:'差旅',class_user:100},{id:62,name:'餐饮',class_user:100}],", "",
                "{open:'kd.imc.rim.formplugin.query.PersonTicketQueryPlugin',form:'rim_personticket_query',params:{querytype:'person_ticket'}},"
                + "{event:'lifecycle',method:'initialize'},{event:'lifecycle',method:'afterCreateNewData'}," + String.format(list, "1,2")
                + click("class_invoice") + closed("class_invoice", "'rows:61,62'") + String.format(list, "")
                + "{event:'billListHyperLinkClick',field:'mul_class_name',pk:3}," + closed("class_invoice", "'rows:62'")
                + String.format(list, "") + click("class_invoice") + "{event:'itemClick',key:'close',op:'close'}", "'rim_invoice'");
        Runs.assertLine(lines, "showForm bos_listf7 billFormId=rim_invoice_class filters=(class_user = 100 AND enable = 1)");
        Runs.assertLine(lines, "typetree addNodes: 0=全部 61=差旅 62=餐饮");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"mul_class_name\":\"差旅,餐饮\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":3", "\"mul_class\":[{", "\"fbasedataid\":62}]", "\"mul_class_name\":\"餐饮\"");
        Runs.assertLine(lines, "tip: 请先选择发票");
        Runs.assertLine(lines, "[rim_personticket_query] close");
    }

    @Test
    void invoiceColumnsOpenTheInvoice() {
        // invoice_no and eticket_no open the invoice form in view mode for the clicked pk, while
        // saler_name opens the record another way.
        List<String> lines = run("", "", list("ticket_pool", "") + "{event:'billListHyperLinkClick',field:'invoice_no',pk:1},"
                + "{event:'billListHyperLinkClick',field:'eticket_no',pk:3},{event:'billListHyperLinkClick',field:'saler_name',pk:2}", "");
        Runs.assertLine(lines, "showForm rim_invoice pk=1 VIEW MainNewTabPage");
        Runs.assertLine(lines, "showForm rim_invoice pk=3 VIEW MainNewTabPage");
        Runs.assertLine(lines, "opens the record 2");
    }

    @Test
    void auditResultListsTheInvoicesCheckResults() {
        // Check results are found by serial: invoice 1 has a row for S1, and invoice 2 has none,
        // so it gets a tip.
        List<String> lines = run("rim_check_result:[{serial_no:'S1',check_time:'2024-05-12 10:00:00'}],", "", list("ticket_pool", "")
                + "{event:'billListHyperLinkClick',field:'audit_result',pk:1},{event:'billListHyperLinkClick',field:'audit_result',pk:2}", "");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_check_result filters=serial_no = S1");
        Runs.assertLine(lines, "tip: 发票暂无审核结果。");
    }

    @Test
    void voucherNumberOpensTheLedgerVoucher() {
        // A voucher number that matches a gl_voucher billno opens the ledger list filtered on it;
        // the manual number on invoice 2 matches none and gets a tip.
        List<String> lines = Runs.run("{" + BASE + GRANT + "gl_voucher:[{id:9001,billno:'记-0001'}],rim_invoice:[{id:1,vouch_no:'记-0001'},"
                + "{id:2,vouch_no:'手工-2'}]},steps:[" + list("ticket_pool", "") + "{event:'billListHyperLinkClick',field:'vouch_no',pk:1},"
                + "{event:'billListHyperLinkClick',field:'vouch_no',pk:2}]}");
        Runs.assertLine(lines, "showForm bos_list billFormId=gl_voucher filters=billno = 记-0001");
        Runs.assertLine(lines, "tip: 未查询到发票关联的凭证。");
    }

    @Test
    void expenseNumberListsTheRelatedBills() {
        // The related-bill list is filtered by serial; invoice 3 has no relation row and gets a
        // tip.
        List<String> lines = run("rim_expense_relation:[{serial_no:'S1',expense_id:'7001',expense_num:'BX-1'}],", "", list("ticket_pool", "")
                + "{event:'billListHyperLinkClick',field:'expense_num',pk:1},{event:'billListHyperLinkClick',field:'expense_num',pk:3}", "");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_expense_relation filters=serial_no = S1");
        Runs.assertLine(lines, "tip: 发票未关联单据。");
    }

    @Test
    void taxStatusColumnsListTheTaxSideRecords() {
        // The deduction query type links tax columns to rim_select_account by serial; invoice 1
        // has no row there, so its click gets a tip.
        List<String> lines = run("rim_select_account:[{serial_no:'S2',batch_no:'B1',invoice_no:'24110000000000000002'}],", "",
                list("deduction", "") + "{event:'billListHyperLinkClick',field:'authenticate_flag',pk:2},"
                + "{event:'billListHyperLinkClick',field:'tax_recorded_status',pk:1}", "");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_select_account filters=serial_no = S2");
        Runs.assertLine(lines, "tip: 发票暂无税局处理记录。");
    }

    @Test
    void changeOrgWritesThePickedOrgAfterCheckingEveryInvoicesOrg() {
        // Invoices 1 and 2 are both in org 100. The org picker opens with empty filters, and
        // 'rows:101' moves both invoices, as the count of two shows. change_taxorg on invoice 3
        // sets tax_org to 100 and keeps org 101.
        List<String> lines = run("", "", list("ticket_pool", "1,2") + click("change_org") + closed("change_org", "'rows:101'")
                + list("ticket_pool", "3") + click("change_taxorg") + closed("change_taxorg", "'rows:100'"), "'rim_invoice'");
        Runs.assertLine(lines, "showForm bos_listf7 billFormId=bos_org filters=[] Modal caption=核算组织 callback=change_org");
        Runs.assertLine(lines, "success: 2张发票的核算组织已更改。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"org\":101");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":3", "\"org\":101", "\"tax_org\":100");
        // The grant covers org 100 only, and invoice 3 is in org 101, so the tip names org 101 and
        // the change does not go ahead.
        lines = Runs.run("{" + BASE + "bos_perm_grant:[{user:100,org:100,entity:'rim_invoice',perm_item:'1VXP/DD9OOIH'}]," + INVOICES
                + "},steps:[" + list("ticket_pool", "1,3") + click("change_org") + "]}");
        Runs.assertLine(lines, "tip: 组织【分公司】无“发票主表”的“核算组织”权限");
    }

    @Test
    void invoiceCheckVerifiesEachInvoiceWithTheCloud() {
        // The server knows S1 with matching data, and S2 with amount 210 against the stored 200,
        // so S2 fails on amount. S3 is absent and fails as not found, which gives one success and
        // two failures. Invoice 1 then has check_status '1' and keeps collect_type '3'.
        List<String> lines = run(CLOUD, "server:{clients:{c1:{secret:'s1'}},tax_invoices:[{serialNo:'S1',invoiceType:'special_paper',"
                + "invoiceCode:'011001900111',invoiceNo:'00000001',invoiceDate:'2024-05-10',invoiceAmount:100,totalAmount:113},"
                + "{serialNo:'S2',invoiceType:'electric_ordinary',invoiceCode:'',invoiceNo:'24110000000000000002',invoiceDate:'2024-05-11',"
                + "invoiceAmount:210}]},", list("person_ticket", "1,2,3") + click("invoice_check"), "'rim_invoice'");
        Runs.assertLine(lines, "message: 发票查验：成功1条，失败2条。 | detail: 24110000000000000002：查验信息不一致：金额");
        Runs.assertLine(lines, "24110000000000000003：查无此票");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":1", "\"check_status\":\"1\"", "\"collect_type\":\"3\"");
    }

    @Test
    void collectOpensTheCollectorAndRefreshesThePersonalTickets() {
        // Even a null return from the collector dialog sends refresh to the parent page.
        List<String> lines = run("", "", list("person_ticket", "") + click("collect_invoice") + closed("collect_invoice", "null"), "");
        Runs.assertLine(lines, "showForm rim_fpzs_main Modal caption=发票采集 callback=collect_invoice");
        Runs.assertLine(lines, "returnDataToParent: refresh");
    }

    @Test
    void recordingGoesToTheTaxBureauAndItsResultShowsWhenTheProgressWindowCloses() {
        // Recording runs as a task, and its summary shows only when the progress window's close
        // callback arrives, so each action is followed by this step.
        String progress = closed("rim_progress_window", "null");
        // On commit, N1 has a purpose and time and succeeds, ending with status '1'. N2 already
        // has status '1' and is told to use the update action. N3 lacks a purpose and time, so the
        // result is 1 of 3. Revoking N2 leaves status '4'. The e-tax callback on N3 copies the
        // server's status, purpose and recorded time, and maintaining the purpose then reports one
        // invoice.
        List<String> lines = Runs.run("{" + BASE + GRANT + CLOUD + "rim_invoice:[{id:1,serial_no:'S1',invoice_no:'N1',buyer_tax_no:'T1',"
                + "recorded_purpose:'01',recorded_time:'2024-06-30'},{id:2,serial_no:'S2',invoice_no:'N2',buyer_tax_no:'T1',tax_recorded_status:'1',"
                + "recorded_purpose:'01',recorded_time:'2024-06-30'},{id:3,serial_no:'S3',invoice_no:'N3',buyer_tax_no:'T1'}]},"
                + "server:{clients:{c1:{secret:'s1'}},recorded:{T1:{N1:{status:'0'},N2:{status:'1'},N3:{status:'1',purpose:'02',recordedTime:'2024-04-30'}}}},"
                + "steps:[" + list("recorded", "") + progress + list("recorded", "1,2,3") + click("recorded_commit") + progress
                + "{event:'billListHyperLinkClick',field:'tax_recorded_status',pk:1}," + list("recorded", "2") + click("recorded_revoke") + progress + list("recorded", "3") + click("recorded_etax_callback") + progress
                + list("recorded", "3") + click("maintain_recorded_purpose") + closed("maintain_recorded_purpose", "'02'")
                + "],print:['rim_invoice']}");
        Runs.assertLine(lines, "tip: 任务仍在处理中，请稍后刷新查看结果。");
        Runs.assertLine(lines, "showForm rim_progress_window Modal callback=rim_progress_window");
        Runs.assertLine(lines, "message: 处理结果 | detail: 提交入账：共3张发票，成功1张，失败2张。", "发票N2：已入账，请使用入账更新。",
                "发票N3：请先维护入账用途和入账时间。");
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_select_account filters=serial_no = S1");
        Runs.assertLine(lines, "detail: 撤销入账：共1张发票，成功1张，失败0张。");
        Runs.assertLine(lines, "detail: 更新税局入账：共1张发票，成功1张，失败0张。");
        Runs.assertLine(lines, "success: 已维护入账用途1张发票。");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":1", "\"tax_recorded_status\":\"1\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":2", "\"tax_recorded_status\":\"4\"");
        Runs.assertLine(lines, "rim_invoice:", "\"id\":3", "\"tax_recorded_status\":\"1\"", "\"recorded_purpose\":\"02\"",
                "\"recorded_time\":\"2024-04-30 00:00:00\"");
    }

    @Test
    void recordingWithoutACloudTokenFailsEachInvoice() {
        // With no cloud config and an empty server, N2 fails first on its empty buyer tax number
        // and N1 on the service call, so none of the two succeed.
        List<String> lines = Runs.run("{" + BASE + GRANT + "rim_invoice:[{id:1,invoice_no:'N1',buyer_tax_no:'T1',recorded_purpose:'01',"
                + "recorded_time:'2024-06-30'},{id:2,invoice_no:'N2'}]},server:{},steps:[" + list("recorded", "1,2") + click("recorded_commit")
                + closed("rim_progress_window", "null") + "]}");
        Runs.assertLine(lines, "提交入账：共2张发票，成功0张，失败2张。", "发票N2：购方税号为空。", "发票N1：税局服务调用失败。");
    }
}
