/*
 * Drives the mobile tag-edit form and the mobile home page through scripted scenarios passed to
 * Runs.run, then checks the output lines it returns and, for one scan, the stored invoice. Each
 * test builds its scenario by joining the constants EDIT, HOME and CLOUD with the cache and scan
 * helpers. CLOUD seeds the context user 100, the client credentials and a server ledger holding
 * one tax invoice and one block-chain record. The scanned codes are written either to match that
 * ledger or to differ from it in exactly one field.
 */
package kd.imc.rim.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.Runs;

class MobileCollectTest {
    private static final String EDIT = "'kd.imc.rim.formplugin.mobile.collect.InvoiceClassEditMobileFormPlugin'";
    /**
     * Left open after "params:", so every use must append the params object and an extra closing
     * brace, as in "{indexPageId:'idx1'}},".
     */
    private static final String HOME = "{open:'kd.imc.rim.formplugin.mobile.home.InvoiceMobileHomePlugin',form:'rim_mobile_home',params:";
    /**
     * The tax invoice and block-chain entry "abc" share code, number, date, amount 100, total 106
     * and check code, so scans built from these values pass the check. The trailing comma lets
     * "steps:" follow directly.
     */
    private static final String CLOUD = "context:{userId:'100',orgId:1},data:{bos_user:[{id:100}],imc_config:[{group:'fpy',key:'client_id',value:'c1'},"
            + "{group:'fpy',key:'client_secret',value:'s1'}]},server:{clients:{c1:{secret:'s1'}},tax_invoices:[{invoiceCode:'044031900111',"
            + "invoiceNo:'12345678',invoiceDate:'2024-01-15',invoiceAmount:100,totalAmount:106,checkCode:'12345678901234567890',"
            + "invoiceType:'ordinary_electron',serialNo:'SN1'}],block_chain:{abc:{invoiceCode:'044031900111',invoiceNo:'12345678',"
            + "invoiceDate:'2024-01-15',amount:100,totalAmount:106,checkCode:'12345678901234567890'}}},";

    /**
     * Emits one step that calls CacheHelper.put with 600 as its third argument. The key and value
     * sit between single quotes, so callers pass JSON that uses only double quotes. Keys are the
     * indexPageId followed by a fixed suffix, such as "idx1cache_selected_invoice".
     */
    private static String cache(String key, String value) {
        return "{call:'kd.imc.rim.common.utils.CacheHelper',method:'put',args:['" + key + "','" + value + "',600]},";
    }

    /**
     * Produces two steps: a click on scan, then the customEvent carrying qrcode_str. The trailing
     * comma lets further steps follow.
     */
    private static String scan(String qrcode) {
        return "{event:'click',key:'scan'},{event:'customEvent',key:'scan',args:{qrcode_str:'" + qrcode + "'}},";
    }

    @Test
    void tagNameIsTrimmedAndReturnedUnlessTheUserHasItAlready() {
        // User 100 enters " 餐饮 ", a name only user 200 owns, so the trimmed name comes back
        // without a classId. Saving the existing id 5 unchanged returns its id. User 200 entering
        // a name it already has gets the tip instead.
        List<String> lines = Runs.run("{data:{rim_invoice_class:[{id:5,name:'差旅',class_user:100},{id:6,name:'餐饮',class_user:200}]},steps:["
                + "{open:" + EDIT + ",form:'rim_mobile_class_edit',params:{classUser:'100'}},{event:'propertyChanged',field:'classname',value:' 餐饮 '},"
                + "{event:'click',key:'flex_ok'},"
                + "{open:" + EDIT + ",form:'rim_mobile_class_edit',params:{classUser:'100',className:'差旅',classId:'5'}},{event:'click',key:'flex_ok'},"
                + "{open:" + EDIT + ",form:'rim_mobile_class_edit',params:{classUser:'200'}},{event:'propertyChanged',field:'classname',value:'餐饮'},"
                + "{event:'click',key:'flex_ok'}]}");
        Runs.assertLine(lines, "returnDataToParent: {\"className\":\"餐饮\"}");
        Runs.assertLine(lines, "returnDataToParent: {\"classId\":5,\"className\":\"差旅\"}");
        Runs.assertLine(lines, "tip: 标签名称已存在。");
    }

    @Test
    void blankTagNameIsRefused() {
        List<String> lines = Runs.run("{steps:[{open:" + EDIT + ",form:'rim_mobile_class_edit',params:{classUser:'100'}},"
                + "{event:'propertyChanged',field:'classname',value:'  '},{event:'click',key:'flex_ok'}]}");
        Runs.assertLine(lines, "tip: 标签名不能为空。");
        Runs.assertNoLine(lines, "returnDataToParent");
    }

    @Test
    void backAsksWhileInvoicesAreSelectedAndThenOpensTheCallbackUrl() {
        // The idx1 selection cache is non-empty, so back asks for confirmation. The first answer,
        // No, must send nothing; the second, Yes, opens the callback URL.
        List<String> lines = Runs.run("{steps:[" + cache("idx1cache_selected_invoice", "{\"1\":{\"amount\":100,\"ids\":[\"11\"]}}")
                + HOME + "{indexPageId:'idx1',closedCallBackUrl:'https://erp/back'}},{event:'click',key:'back'},"
                + "{event:'confirmCallBack',result:'No'},{event:'click',key:'back'},{event:'confirmCallBack',result:'Yes'}]}");
        Runs.assertLine(lines, "confirm[back] YesNo: 请确认是否返回？");
        Runs.assertLine(lines, "clientCommand custom_open_url [{\"url\":\"https://erp/back\"}]");
        // Exactly one clientCommand proves the No answer sent none.
        assertEquals(1, lines.stream().filter(l -> l.contains("clientCommand")).count());
    }

    @Test
    void backWithOnlyEmptySelectionsClosesAtOnce() {
        // An empty object for invoices and an empty array for attachments count as no selection,
        // so the page closes without asking.
        List<String> lines = Runs.run("{steps:[" + cache("idx3cache_selected_invoice", "{}") + cache("idx3cache_selected_attach", "[]")
                + HOME + "{indexPageId:'idx3'}},{event:'click',key:'back'}]}");
        Runs.assertNoLine(lines, "confirm");
        Runs.assertLine(lines, "[rim_mobile_home] close");
    }

    @Test
    void scannedVatInvoiceIsCheckedSavedForTheUserAndShown() {
        // Amount 100.00, date 20240115 and the check code match CLOUD's tax invoice, so the check
        // resolves to serial SN1.
        List<String> lines = Runs.run("{" + CLOUD + "steps:[" + HOME + "{indexPageId:'idx1'}},"
                + scan("01,04,044031900111,12345678,100.00,20240115,12345678901234567890,ABCD") + "]}");
        Runs.assertLine(lines, "clientCommand callYZJApi", "scanQRCode");
        Runs.assertLine(lines, "showForm rim_mobile_check_info Floating callback=mobile_min", "\"serialNo\":\"SN1\"", "eventCode");
        // The check also saved the invoice, with invoice_type 28, collect_type "5" and the context
        // user 100 as its collecting user.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "", new QFilter[]{new QFilter("serial_no", "=", "SN1")});
        assertEquals(28L, invoice.getLong("invoice_type"));
        assertEquals("5", invoice.getString("collect_type"));
        assertEquals(100L, invoice.getDynamicObjectCollection("collect_user_entry").get(0).getLong("collect_user"));
    }

    @Test
    void blockChainLinkIsReadThroughTheUserKey() {
        // hash=abc selects CLOUD's block_chain key "abc". The bill number and total 106 agree with
        // it, so the user-key call and the block-chain check both return 0000.
        List<String> lines = Runs.run("{" + CLOUD + "steps:[" + HOME + "{indexPageId:'idx1'}},"
                + scan("https://bcfp.example/verify?hash=abc&bill_num=12345678&total_amount=106") + "]}");
        Runs.assertLine(lines, "outside get_user_key: 0000");
        Runs.assertLine(lines, "outside block_chain_check: 0000");
        Runs.assertLine(lines, "showForm rim_mobile_check_info", "\"invoiceNo\":\"12345678\"");
    }

    @Test
    void scansThatCannotBeCheckedAreRefused() {
        // Four refusals in a row: type field 99; amount 99.00 against 100; block-chain total 1
        // against 106; and, after rim_config check_channel "5" is added mid-run, the scan click
        // alone is stopped.
        List<String> lines = Runs.run("{" + CLOUD + "steps:[" + HOME + "{indexPageId:'idx1'}},"
                + scan("01,99,044031900111,12345678,100.00,20240115") + scan("01,04,044031900111,12345678,99.00,20240115,,X")
                + scan("https://bcfp.example/verify?hash=abc&bill_num=12345678&total_amount=1")
                + "{data:{rim_config:[{type:'rim_config',key:'check_channel',value:'5'}]}},{event:'click',key:'scan'}]}");
        Runs.assertLine(lines, "error: 非增值税发票不支持扫码。");
        Runs.assertLine(lines, "error: 查验信息不一致：金额");
        Runs.assertLine(lines, "error: 发票不规范，查验失败");
        Runs.assertLine(lines, "tip: 扫码采集不支持使用乐企通道");
        Runs.assertNoLine(lines, "showForm");
    }
}
