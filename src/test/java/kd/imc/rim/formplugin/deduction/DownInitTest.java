/*
 * Drives the download-settings list and bill plugins through scripted runs, then checks the output
 * lines and the stored rim_down_init and rim_down_log rows. Most tests build one script with run,
 * which combines the shared DATA fixture, a server taxpayers body and a steps array, and asks for
 * both entities to be printed. LIST and BILL are step templates. LIST opens the list plugin with a
 * selection filled in by String.format, and BILL opens a new bill. Tests that need other
 * permissions or account data call Runs.run directly with an edited copy of DATA.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** Download settings: the rim_down_init list and bill. */
class DownInitTest {
    /**
     * Orgs 100, 200 and 300 carry tax numbers T1, T2 and T3. T2 has tax_status 2 and no dk_type,
     * T3 has dk_type 2, and only T1 has an account client id. Config 1 covers T1, config 2 covers
     * T1 and T2, and config 3 covers T1 and is already in use. The single wildcard grant is what
     * the permission tests remove or narrow with replace, so that text must stay exactly as it is.
     */
    private static final String DATA = "context:{userId:'10',orgId:100},data:{bos_org:[{id:100,name:'深圳'},{id:200,name:'广州'},{id:300,name:'东莞'}],"
            + "bos_perm_grant:[{user:10,org:0,entity:'*',perm_item:'*'}],rim_enterprise:[{org:100,tax_no:'T1',name:'深圳',tax_status:'1',dk_type:'4'},"
            + "{org:200,tax_no:'T2',name:'广州',tax_status:'2'},{org:300,tax_no:'T3',name:'东莞',dk_type:'2'}],bdm_einvoice_account:[{taxno:'T1',clientid:'A1'}],"
            + "rim_down_init:[{id:1,name:'华南',userorg:[{taxpayer_org:100,taxpayer_tax_no:'T1'}]},"
            + "{id:2,name:'华北',userorg:[{taxpayer_org:100,taxpayer_tax_no:'T1'},{taxpayer_org:200,taxpayer_tax_no:'T2'}]},"
            + "{id:3,name:'华东',usestate:true,userorg:[{taxpayer_org:100,taxpayer_tax_no:'T1'}]}]}";

    /**
     * The %s takes a JSON array of selected config ids, such as "[1,2,3]". The registerListener
     * lifecycle step always follows the open.
     */
    private static final String LIST = "{open:'kd.imc.rim.formplugin.deduction.DownInitListPlugin',form:'rim_down_init',selected:%s},"
            + "{event:'lifecycle',method:'registerListener'}";

    /**
     * Has no pk, so it opens a new bill with the listed control classes bound and a model already
     * in use. The model has two userorg rows, seq 1 and 2, which the taxpayer_org changes at row 0
     * and row 1 fill.
     */
    private static final String BILL = "{open:'kd.imc.rim.formplugin.deduction.DownInitBillPlugin',form:'rim_down_init',"
            + "controls:{taxpayer_org:'kd.bos.form.field.BasedataEdit',openflex:'kd.bos.form.control.Label',closeflex:'kd.bos.form.control.Label',"
            + "text_tips:'kd.bos.form.control.Label',is_check:'kd.bos.form.field.ComboEdit'},model:{usestate:true,userorg:[{seq:1},{seq:2}]}}";

    /**
     * server is the body of the taxpayers map: an empty string for no known taxpayers, or for
     * example "T1:{}".
     */
    private static List<String> run(String steps, String server) {
        return Runs.run("{" + DATA + ",server:{taxpayers:{" + server + "}},steps:[" + steps + "],print:['rim_down_init','rim_down_log']}");
    }

    /**
     * Ordered by id, so indexes 0, 1 and 2 hold configs 1, 2 and 3.
     */
    private static List<String> usestates() {
        List<String> states = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rim_down_init", "usestate", null, "id")) {
            states.add(row.getString("usestate"));
        }
        return states;
    }

    @Test
    void listHidesTheExitButtonBehindTheRefusedOpen() {
        // With an empty selection, the refused open and the hidden tblclose button both show up in
        // the same run.
        List<String> lines = run(String.format(LIST, "[]") + ",{event:'lifecycle',method:'afterCreateNewData'}", "");
        Runs.assertLine(lines, "open cancelled: 产品未授权");
        Runs.assertLine(lines, "setVisible(false): tblclose");
    }

    @Test
    void enableNeedsEveryTaxpayerInGoodStandingAndDisableDoesNot() {
        // Config 2 fails on T2's status 2, and config 1 succeeds. Config 3 is already in use and
        // counts as neither, so the message reports one success and one failure out of three
        // selected.
        List<String> lines = run(String.format(LIST, "[1,2,3]") + ",{event:'itemClick',key:'enable'}", "");
        Runs.assertLine(lines, "message: 启用：成功1条，失败1条。", "华北：税号T2纳税人状态为“非正常”。");
        assertEquals(List.of("true", "false", "true"), usestates());
        // Disabling configs 1 and 3 does not look at taxpayer status, so both end up false.
        run(String.format(LIST, "[1,3]") + ",{event:'itemClick',key:'disable'}", "");
        assertEquals(List.of("false", "false", "false"), usestates());
    }

    @Test
    void newAndDeleteOnlyCheckThePermission() {
        // Without the grant, tblnew and tbldel each throw their own permission error. This test
        // passes no server part.
        List<String> lines = Runs.run("{" + DATA.replace("bos_perm_grant:[{user:10,org:0,entity:'*',perm_item:'*'}],", "")
                + ",steps:[" + String.format(LIST, "[]") + ",{event:'itemClick',key:'tblnew'},{event:'itemClick',key:'tbldel'}]}");
        Runs.assertLine(lines, "threw", "无“新增”权限");
        Runs.assertLine(lines, "threw", "无“删除”权限");
    }

    @Test
    void uploadImportsTheConfigsTaxpayersFilesAndOpensTheirBatches() {
        // Three zip entries. t1.xlsx holds two rows for T1: N1, where T1 is in the buyer position,
        // and N2, where T1 is in the seller position. t9.xlsx belongs to a tax number outside
        // config 1, and readme.txt is not a workbook.
        String zip = TaxWorkbooks.file(TaxWorkbooks.zip(
                "t1.xlsx", TaxWorkbooks.xlsx("T1", TaxWorkbooks.FULL, new String[]{"N1", "2024-06-01", "S1", "T1", "113", "数电发票（普通发票）"},
                        new String[]{"N2", "2024-06-02", "T1", "B9", "50", "数电发票（普通发票）"}),
                "t9.xlsx", TaxWorkbooks.xlsx("T9", TaxWorkbooks.FULL, new String[]{"N9", "2024-06-01", "S1", "T9", "1", "数电发票（普通发票）"}),
                "readme.txt", "x".getBytes()), ".zip");
        // Config 1 alone is selected. Answering Yes to the show_result confirm is what leads to
        // the batch list opening.
        List<String> lines = run(String.format(LIST, "[1]") + ",{event:'upload',key:'toolbarap',name:'t.zip',file:'" + zip + "'},"
                + "{event:'confirmCallBack',callBackId:'show_result',result:'Yes'}", "");
        // All three entries are counted, and only t1.xlsx succeeds. Each failure gets its own line
        // naming the file.
        Runs.assertLine(lines, "confirm[show_result]", "共3条单据，导入发票文件成功1条，失败2条", "文件t9.xlsx的纳税人T9不在当前下载配置中。",
                "文件readme.txt不是Excel文件。");
        // The opened ledger list is filtered to batches whose numbers start with T1.
        Runs.assertLine(lines, "showForm bos_list billFormId=rim_down_account_layout", "batch_no in [T1");
        // Both rows of t1.xlsx are stored as download account rows for T1, the sale as well as the
        // purchase.
        assertEquals(2, QueryServiceHelper.query("rim_down_account", "id", new QFilter("tax_no", "=", "T1").toArray()).size());
        // only the invoice T1 bought joins the pool
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id", new QFilter("org", "=", 100L).toArray()).size());

        // A single non-Excel upload ends with a tip instead of the result confirm.
        lines = run(String.format(LIST, "[1]") + ",{event:'upload',key:'toolbarap',name:'a.txt',file:'text'}", "");
        Runs.assertLine(lines, "tip: 文件a.txt不是Excel文件。");
    }

    @Test
    void newBillGetsOrgDatesFrequencyAndNumber() {
        // The save also fixes the default values that the query below reads back.
        List<String> lines = run(BILL + ",{event:'operation',op:'save'}", "");
        Runs.assertLine(lines, "text_tips setText: 1、下载频率请查看帮助页面。");
        // begin defaults to twelve months before today. Only its yyyy-MM-dd part is compared
        // below, because the stored value is longer.
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.MONTH, -12);
        DynamicObject bill = QueryServiceHelper.queryOne("rim_down_init", "number,org,begin,down_frequency", new QFilter("name", "=", "").toArray());
        // The four fields are joined with spaces so that one assert checks them all. The number is
        // FPYDW, then today's yyyyMMdd, then sequence 0001. After it come org 100 from the
        // context, the default frequency days 5;10;15;20;26, and the begin date.
        assertEquals("FPYDW" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001 100 5;10;15;20;26 "
                + new SimpleDateFormat("yyyy-MM-dd").format(begin.getTime()), bill.getString("number") + " " + bill.getString("org") + " "
                + bill.getString("down_frequency") + " " + bill.getString("begin").substring(0, 10));
    }

    @Test
    void taxpayerRowsFillFromThePermittedOrgs() {
        // The grant is narrowed to org 100 for this entity, and T1's client id is emptied. As a
        // result the F7 filter offers only org 100, and row 0 reports that no account is usable.
        List<String> lines = Runs.run("{" + DATA.replace("{user:10,org:0,entity:'*',perm_item:'*'}",
                "{user:10,org:100,entity:'rim_down_init',perm_item:'47150e89000000ac'}").replace("clientid:'A1'", "clientid:''")
                + ",steps:[" + BILL + ",{event:'beforeF7Select',field:'taxpayer_org',entity:'bos_org'},"
                + "{event:'propertyChanged',field:'taxpayer_org',value:100,row:0},{event:'propertyChanged',field:'taxpayer_org',value:300,row:1},"
                + "{entry:'userorg'}]}");
        Runs.assertLine(lines, "F7 taxpayer_org", "id in [100]");
        // Row 0 takes its name and tax number from the org 100 enterprise and its authtype from
        // dk_type 4. Row 1 is still filled for org 300, with T3 and authtype 2.
        Runs.assertLine(lines, "userorg row 0", "\"taxpayer_name\":\"深圳\"", "\"taxpayer_tax_no\":\"T1\"", "\"authtype\":\"4\"", "无可用账号");
        Runs.assertLine(lines, "userorg row 1", "\"taxpayer_tax_no\":\"T3\"", "\"authtype\":\"2\"");
    }

    @Test
    void outputStatusUpdateNeedsTheCheckChoiceBeforeSaving() {
        // Choosing output_download values 1 and 3 makes is_check mandatory. Saving while it is
        // empty shows the error and cancels the save.
        List<String> lines = run(BILL + ",{event:'propertyChanged',field:'output_download',value:',1,3,'},{event:'operation',op:'save'}", "");
        Runs.assertLine(lines, "is_check mustInput: true");
        Runs.assertLine(lines, "error: 请选择“进项状态更新是否查验”。");
        Runs.assertLine(lines, "operation save cancelled");
    }

    @Test
    void savingAnEnabledConfigAppliesMonthlyDownloadsPerChannel() {
        // begin is the first day of last month, so the range covers two months. That is why each
        // expected log appears twice.
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.DAY_OF_MONTH, 1);
        begin.add(Calendar.MONTH, -1);
        // Row 0 gets T1 and row 1 gets T3, with two invoice types and both directions. Only T1 is
        // known to the server.
        run(BILL + ",{event:'propertyChanged',field:'taxpayer_org',value:100,row:0},{event:'propertyChanged',field:'taxpayer_org',value:300,row:1},"
                + "{event:'propertyChanged',field:'begin',value:'" + new SimpleDateFormat("yyyy-MM-dd").format(begin.getTime()) + "'},"
                + "{event:'propertyChanged',field:'invoice_type',value:',electric_special,special_paper,'},"
                + "{event:'propertyChanged',field:'output_download',value:',1,2,'},{event:'operation',op:'save'}", "T1:{}");
        List<String> logs = new ArrayList<>();
        // Each log becomes "tax_no inout type status", read in id order.
        for (DynamicObject log : QueryServiceHelper.query("rim_down_log", "tax_no,inout,aws_invoice_type,gov_status", null, "id")) {
            logs.add(log.getString("tax_no") + " " + log.getString("inout") + " " + log.getString("aws_invoice_type") + " " + log.getString("gov_status"));
        }
        // T1 on the e-tax platform: one log for both types per direction and month; T3 (certificate channel): input,
        // paper types only, and the channel does not know it
        assertEquals(List.of("T1 1 electric_special,special_paper 5", "T1 1 electric_special,special_paper 5",
                "T1 2 electric_special,special_paper 5", "T1 2 electric_special,special_paper 5", "T3 1 special_paper 4", "T3 1 special_paper 4"), logs);
    }

    @Test
    void refreshAuthTypeRereadsEachTaxpayer() {
        // Opens the stored config 2, which has a T1 row and a T2 row. After refreshauthtype, row 0
        // reads 4 and row 1 reads 2, although T2's enterprise has no dk_type.
        List<String> lines = run("{open:'kd.imc.rim.formplugin.deduction.DownInitBillPlugin',form:'rim_down_init',pk:2,"
                + "controls:{taxpayer_org:'kd.bos.form.field.BasedataEdit',openflex:'kd.bos.form.control.Label',closeflex:'kd.bos.form.control.Label',"
                + "text_tips:'kd.bos.form.control.Label'}},{event:'operation',op:'refreshauthtype'},{entry:'userorg'}", "");
        Runs.assertLine(lines, "userorg row 0", "\"authtype\":\"4\"");
        Runs.assertLine(lines, "userorg row 1", "\"authtype\":\"2\"");
    }

    @Test
    void flexLabelsShowAndHideTheHelp() {
        // openflex shows text_tips and closeflex, and closeflex hides them again.
        List<String> lines = run(BILL + ",{event:'click',key:'openflex'},{event:'click',key:'closeflex'}", "");
        Runs.assertLine(lines, "setVisible(true): text_tips,closeflex");
        Runs.assertLine(lines, "setVisible(false): text_tips,closeflex");
        // There is exactly one line showing openflex, so clicking openflex itself never produces
        // that line.
        assertTrue(lines.stream().filter(l -> l.contains("setVisible(true): openflex")).count() == 1);
    }
}
