/*
 * Drives the mobile invoice-verify list form through the Runs harness, opening it from the mobile
 * home form with legal and illegal invoices passed as params. Every run first seeds two cache
 * entries under page id idx1: the selected invoices keyed by the currency values the params use,
 * and the selected attachment ids. It then opens home and the list and replays the given steps.
 * Assertions read the harness's output lines, the cache through CacheHelper, and the stored rows
 * through the query helpers, so a delete is checked against both the selection and the data.
 */
package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;
import kd.imc.rim.common.utils.CacheHelper;

class H5InvoiceVerifyListPluginTest {
    /**
     * Opens the home form under the alias home, so that LIST can name it as parent; run closes the
     * params text.
     */
    private static final String HOME = "{open:'kd.imc.rim.formplugin.mobile.home.InvoiceMobileHomePlugin',form:'rim_mobile_home',as:'home',params:";
    private static final String LIST = "{open:'kd.imc.rim.formplugin.h5.H5InvoiceVerifyListPlugin',form:'rim_h5_inv_verify_list',parent:'home',params:";
    /**
     * Two legal invoices in currency 1; their totals 106 + 50 = 156 equal the amount that SELECTED
     * caches under key "1".
     */
    private static final String LEGAL = "importInvoice:[{id:201,serialNo:'SN201',invoiceNo:'1001',totalAmount:106,currency:1},"
            + "{id:202,serialNo:'SN202',invoiceNo:'1002',totalAmount:50,currency:1}]";
    /**
     * One illegal invoice in currency 2 with total 30, matching key "2" in SELECTED.
     */
    private static final String ILLEGAL = "filterInvoice:[{id:203,serialNo:'SN203',invoiceNo:'1003',totalAmount:30,currency:2,description:'已报销'}]";
    /**
     * Both cache keys begin with idx1, the indexPageId that run gives to both forms; 600 is passed
     * as the third argument to put.
     */
    private static final String SELECTED = "{call:'kd.imc.rim.common.utils.CacheHelper',method:'put',args:['idx1cache_selected_invoice',"
            + "'{\"1\":{\"amount\":156,\"ids\":[\"201\",\"202\"]},\"2\":{\"amount\":30,\"ids\":[\"203\"]}}',600]},"
            + "{call:'kd.imc.rim.common.utils.CacheHelper',method:'put',args:['idx1cache_selected_attach','[\"31\",\"32\"]',600]},";

    /**
     * data is spliced inside the data object after bos_user, so a non-empty value must start with
     * a comma; params goes inside the list's params, and steps runs after both forms are open.
     * Users 100 and 101 exist, and the context user is 100.
     */
    private static List<String> run(String data, String params, String steps) {
        return Runs.run("{context:{userId:'100'},data:{bos_user:[{id:100},{id:101}]" + data + "},steps:[" + SELECTED + HOME
                + "{indexPageId:'idx1',closedCallBackUrl:'https://erp/back'}}," + LIST + "{indexPageId:'idx1',userId:'100'," + params + "}},"
                + steps + "]}");
    }

    @Test
    void cardsAndCountsComeFromTheParams() {
        // Two legal invoices give the import label count 2; one illegal invoice gives "共1张" and a
        // failure tip that counts 1 invoice.
        List<String> lines = run("", LEGAL + "," + ILLEGAL, "{entry:'legal_entity'},{entry:'illegal_entity'}");
        Runs.assertLine(lines, "legal_entity row 1:", "\"serial_no\":\"SN202\"", "\"total_amount\":\"50\"");
        Runs.assertLine(lines, "illegal_entity row 0:", "\"id1\":203", "\"description1\":\"已报销\"");
        Runs.assertLine(lines, "updateControlMetadata import", "导入合规发票（2）");
        Runs.assertLine(lines, "updateControlMetadata illegal", "共1张");
        Runs.assertLine(lines, "tip: 导入失败，1张发票不符合导入规则");
    }

    @Test
    void deleteFromTheOperateMenuDropsTheRowAndItsSelection() {
        // The delete chosen from the operate menu removes invoice 201 (total 106), so the label
        // count drops to 1 and key "1" keeps 156 - 106 = 50 with only id 202.
        List<String> lines = run("", LEGAL, "{event:'click',key:'operation'},"
                + "{event:'closedCallBack',actionId:'rim_h5_common_operate',returnData:'enum:kd.imc.rim.common.constant.OperateType.DELETE'}");
        Runs.assertLine(lines, "showForm rim_h5_common_operate Modal", "\"showOperate\":[\"delete\",\"cancel\"]");
        Runs.assertLine(lines, "updateControlMetadata import", "导入合规发票（1）");
        assertEquals("{\"1\":{\"amount\":50,\"ids\":[\"202\"]},\"2\":{\"amount\":30,\"ids\":[\"203\"]}}", CacheHelper.get("idx1cache_selected_invoice"));
    }

    @Test
    void deleteFromTheDetailRemovesTheUsersInvoiceAndItsOwnAttachments() {
        // Invoice 203 is collected by users 100 and 101; attachments 31 and 32 both relate to
        // SN203, and relation 3 also ties attachment 32 to SN9.
        List<String> lines = run(",rim_invoice:[{id:203,serial_no:'SN203',collect_user_entry:[{collect_user:100},{collect_user:101}]}],"
                + "rim_attach:[{id:31},{id:32}],rim_attach_relation:[{id:1,relation_type:'3',relation_id:'SN203',attach_id:'31'},"
                + "{id:2,relation_type:'3',relation_id:'SN203',attach_id:'32'},{id:3,relation_type:'3',relation_id:'SN9',attach_id:'32'}]",
                ILLEGAL, "{event:'entryRowClick',key:'illegal_entity',row:0},{event:'closedCallBack',actionId:'rim_h5_inv_verify_detail',returnData:'delete'}");
        Runs.assertLine(lines, "showForm rim_h5_inv_verify_detail Floating", "\"indexPageId\":\"idx1\"", "SN203");
        // Only attachment 31 is deleted, because relation 3 still refers to 32; relations 1 and 2
        // go, and only user 101's collector row remains.
        assertEquals(List.of(32L), QueryServiceHelper.queryPrimaryKeys("rim_attach", null, null, 0));
        assertEquals(List.of(3L), QueryServiceHelper.queryPrimaryKeys("rim_attach_relation", null, null, 0));
        assertEquals(101L, QueryServiceHelper.query("rim_invoice", "collect_user_entry.collect_user", null).get(0).getLong("collect_user_entry.collect_user"));
        // Key "2" disappears once its only id is removed, and attachment 31 leaves the cached
        // attachment list.
        assertEquals("{\"1\":{\"amount\":156,\"ids\":[\"201\",\"202\"]}}", CacheHelper.get("idx1cache_selected_invoice"));
        assertEquals("[\"32\"]", CacheHelper.get("idx1cache_selected_attach"));
    }

    @Test
    void deleteThatFindsNothingToDeleteSaysSo() {
        // The first delete callback arrives before any row is clicked, so no target exists and an
        // error is logged. After the click the delete still fails, because only user 101 collects
        // the stored invoice and the context user is 100. The cache is left unchanged.
        List<String> lines = run(",rim_invoice:[{id:203,serial_no:'SN203',collect_user_entry:[{collect_user:101}]}]", ILLEGAL,
                "{event:'closedCallBack',actionId:'rim_h5_inv_verify_detail',returnData:'delete'},"
                + "{event:'entryRowClick',key:'illegal_entity',row:0},{event:'closedCallBack',actionId:'rim_h5_inv_verify_detail',returnData:'delete'}");
        Runs.assertLine(lines, "error: 找不到点击的对象");
        Runs.assertLine(lines, "tip: 删除失败!");
        assertEquals("{\"1\":{\"amount\":156,\"ids\":[\"201\",\"202\"]},\"2\":{\"amount\":30,\"ids\":[\"203\"]}}", CacheHelper.get("idx1cache_selected_invoice"));
    }

    @Test
    void importNeedsALegalInvoice() {
        // Two separate runs: with legal invoices the import click returns import to the parent;
        // with only an illegal invoice it shows a tip and returns nothing.
        Runs.assertLine(run("", LEGAL, "{event:'click',key:'import'}"), "returnDataToParent: import");
        List<String> lines = run("", ILLEGAL, "{event:'click',key:'import'}");
        Runs.assertLine(lines, "tip: 请导入“发票”再操作。");
        Runs.assertNoLine(lines, "returnDataToParent");
    }

    @Test
    void cancelClearsTheSelectionAndGoesBackToTheCaller() {
        // Home received a closedCallBackUrl, so cancel sends custom_open_url with that url and
        // clears the cached selection.
        List<String> lines = run("", LEGAL, "{event:'click',key:'cancel'}");
        Runs.assertLine(lines, "[rim_h5_inv_verify_list] clientCommand custom_open_url [{\"url\":\"https://erp/back\"}]");
        assertEquals(null, CacheHelper.get("idx1cache_selected_invoice"));
        // The second run skips SELECTED and gives home no callback url; cancel then makes home
        // return cancel to its own parent and close.
        lines = Runs.run("{steps:[" + HOME + "{indexPageId:'idx2'}}," + LIST + "{indexPageId:'idx2'}},{event:'click',key:'cancel'}]}");
        Runs.assertLine(lines, "[rim_mobile_home] returnDataToParent: cancel");
        Runs.assertLine(lines, "[rim_mobile_home] close");
    }

    @Test
    void progressShowsTheTagsOfTheClickedEntry() {
        // Classes 5 and 6 exist, and stored invoice 202, which is row 1 of legal_entity, carries
        // both.
        List<String> lines = run(",rim_invoice_class:[{id:5,name:'差旅'},{id:6,name:'交通'}],rim_invoice:[{id:202,serial_no:'SN202',mul_class:[5,6]}]",
                LEGAL, "{event:'progress',key:'probarupdateclass'},{entry:'legal_entity'},{event:'entryRowClick',key:'legal_entity',row:1},"
                + "{event:'progress',key:'probarupdateclass'},{entry:'legal_entity'}");
        // the progress before any row click refreshed nothing
        assertEquals(2, lines.stream().filter(l -> l.contains("invoice_class_show")).count());
        // Row 0 was never clicked, so its shown value stays empty; row 1 shows the class names
        // joined by commas, in the order of its ids.
        Runs.assertLine(lines, "legal_entity row 0:", "\"invoice_class_show\":\"\"");
        Runs.assertLine(lines, "legal_entity row 1:", "\"invoice_class\":\"5,6\",\"invoice_class_show\":\"差旅,交通\"");
    }
}
