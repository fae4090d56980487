/*
 * Tests three deduction dialogs through Runs: the selection edit grid built from invoices passed
 * as parameters, the tax-period picker, and the tax-number login check. EDIT is a format string
 * taking query type, invoice type, deduction purpose and the invoice list. invoice builds one
 * invoice with a zero effective amount, org 100 and an optional not-deductible reason. LOGIN seeds
 * three tax numbers, two of them sharing account A1, and leaves its steps array open for each
 * test's events.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * Deduction dialogs: the selection edit grid, the tax-period dialog and the login check.
 */
class DeductDialogTest {

    private static final String EDIT = "{open:'kd.imc.rim.formplugin.deduction.DeductEditPlugin',form:'rim_deduct_edit',params:{"
            + "querytype:'%s',operatetype:'deduction_select',invoicetype:%s,deductionPurpose:'%s',deductName:'勾选',invoices:[%s]}}";

    /**
     * The id doubles as serial S<id> and number N<id>, with code 44001 throughout, so error
     * messages read 44001_N<id>; a null reason leaves out not_deductible_type.
     */
    private static String invoice(int id, int type, String amount, String reason) {
        return String.format("{id:%d,serial_no:'S%d',invoice_type:%d,invoice_code:'44001',invoice_no:'N%d',invoice_date:'2024-05-10',"
                + "total_tax_amount:%s,effective_tax_amount:0,org:100,authenticate_flag:'0'%s}", id, id, type, id, amount,
                reason == null ? "" : ",not_deductible_type:'" + reason + "'");
    }

    @Test
    void editGridReturnsTheSelectionRequest() {
        // The effective_tax_amount column is hidden, and OK returns a line with mode 4, reason 5
        // and amount 260, matching the second invoice. The line also carries buyer tax number T1,
        // which comes from org 100's enterprise row.
        List<String> lines = Runs.run("{data:{bos_org:[{id:100,name:'深圳'}],rim_enterprise:[{org:100,tax_no:'T1'}]},steps:["
                + String.format(EDIT, "undeduction", 3, "2", invoice(1, 3, "130", "3") + "," + invoice(2, 3, "260", "5"))
                + ",{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "setVisible(false): effective_tax_amount");
        Runs.assertLine(lines, "returnDataToParent", "\"deductibleMode\":\"4\"", "\"notDeductibleType\":\"5\"",
                "\"buyerTaxNo\":\"T1\"", "\"effectiveTaxAmount\":260");
        Runs.assertLine(lines, "close");
    }

    @Test
    void editGridRefusesRedInvoicesAndMissingReasons() {
        // The -13 invoice is refused as a red invoice and the one without a reason for its missing
        // reason. The summary counts 0 successes and 2 failures, and nothing goes back to the
        // parent.
        List<String> lines = Runs.run("{steps:[" + String.format(EDIT, "undeduction", 3, "2",
                invoice(1, 3, "-13", "1") + "," + invoice(2, 3, "26", null)) + ",{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "成功0条，失败2条", "44001_N1红字发票不能抵扣。", "44001_N2不抵扣原因不能为空。");
        Runs.assertNoLine(lines, "returnDataToParent");
    }

    @Test
    void customsVouchersGetTheirOwnCaptionsAndDrawbackShowsTheTip() {
        // Invoice type 18 under drawback relabels the invoice_no caption and shows drawbacktip.
        List<String> lines = Runs.run("{steps:[" + String.format(EDIT, "drawback", 18, "3", invoice(1, 18, "500", null)) + "]}");
        Runs.assertLine(lines, "invoice_no caption: 海关缴款书号码");
        Runs.assertLine(lines, "setVisible(true): drawbacktip");
    }

    @Test
    void taxPeriodDialogDefaultsToTheStoredPeriodAndNeedsOne() {
        // Without a change, OK returns the stored skssq period as epoch milliseconds from
        // DateUtils; clearing tax_period makes the next OK show the empty-period error.
        List<String> lines = Runs.run("{context:{userId:'10',orgId:100},data:{rim_enterprise:[{org:100,tax_no:'T1',skssq:'202405'}]},steps:["
                + "{open:'kd.imc.rim.formplugin.deduction.DeductSelectTaxPeriodPlugin',form:'rim_deduct_tax_period'},{event:'click',key:'btnok'},"
                + "{event:'propertyChanged',field:'tax_period',value:null},{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "returnDataToParent: " + kd.imc.rim.common.utils.DateUtils.stringToDate("202405", "yyyyMM").getTime());
        Runs.assertLine(lines, "error: 抵扣税期不能为空。");
    }

    /**
     * T1 and T2 share account A1, and T3 is A3 here but A9 on the server; only T1 has an sms code
     * on the server.
     */
    private static final String LOGIN = "{context:{userId:'10',orgId:100},data:{bdm_einvoice_account:["
            + "{taxno:'T1',clientid:'A1',city:'4403'},{taxno:'T2',clientid:'A1',city:'4403'},{taxno:'T3',clientid:'A3',city:'4401'}]},"
            + "server:{taxpayers:{T1:{account:'A1',sms:'1234'},T2:{account:'A1'},T3:{account:'A9'}}},steps:["
            + "{open:'kd.imc.rim.formplugin.deduction.TaxNoLoginCheckPlugin',form:'rim_check_login',"
            + "opColumns:{entryentity:{operationcolumnap:['login']}},params:{taxNoInfos:{"
            + "T1:{name:'一号',login_status:'0',authtype:'4',account:'A1',city:'4403'},T2:{name:'二号',login_status:'0',authtype:'4',account:'A1',city:'4403'},"
            + "T3:{name:'三号',login_status:'0',authtype:'4',account:'A3',city:'4401'}}}},";

    @Test
    void loginPageMarksEveryRowOfTheSameAccountLoggedIn() {
        // Row 3 (T3) shows its name, account and city. Logging in row 0 (T1) opens the sms login
        // with callback loginAfterlogin, and a callback status of 1 reports success. OK then
        // returns login_status 1 for both T1 and T2, which share account A1.
        List<String> lines = Runs.run(LOGIN + "{entry:'entryentity'},{event:'selectEntryRows',key:'entryentity',rows:[0]},"
                + "{event:'operation',op:'login'},{event:'closedCallBack',actionId:'loginAfterlogin',returnData:{status:'1'}},"
                + "{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "T3", "三号", "A3", "4401");
        Runs.assertLine(lines, "showForm rim_etax_login", "callback=loginAfterlogin", "\"loginType\":\"sms\"");
        Runs.assertLine(lines, "success: 登录成功。");
        Runs.assertLine(lines, "entryentity row 0 operationcolumnap: login");
        Runs.assertLine(lines, "returnDataToParent", "\"T1\":{\"login_status\":\"1\"");
        Runs.assertLine(lines, "returnDataToParent", "\"T2\":{\"login_status\":\"1\"");
    }

    @Test
    void loginLinkIsHiddenOnRowsAlreadyLoggedIn() {
        // T1, already logged in, has its login link hidden and locked, while T2's link stays
        // plain.
        List<String> lines = Runs.run("{steps:[{open:'kd.imc.rim.formplugin.deduction.TaxNoLoginCheckPlugin',form:'rim_check_login',"
                + "opColumns:{entryentity:{operationcolumnap:['login']}},params:{taxNoInfos:{T1:{login_status:'1'},T2:{login_status:'0'}}}}]}");
        Runs.assertLine(lines, "operationcolumnap: login hidden locked");
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().anyMatch(l -> l.endsWith("operationcolumnap: login")));
    }

    @Test
    void loginWithAWrongAccountShowsTheChannelsError() {
        // Row 2 is T3, whose account A3 differs from the server's A9, and the login shows the
        // mismatch error.
        List<String> lines = Runs.run(LOGIN + "{event:'selectEntryRows',key:'entryentity',rows:[2]},{event:'operation',op:'login'}]}");
        Runs.assertLine(lines, "error: 数电账号与税号不匹配");
    }
}
