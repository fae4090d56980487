/*
 * Drives the automatic deduction task edit plugin and list plugin through Runs with a shared seed.
 * The seed has three orgs, one user holding every permission on the task entity in org 100, and
 * four enterprises. In those enterprises, T2 and T3 carry tax_status and taxpayer_type values the
 * save check rejects, and T4 has its own dk_type. Edit tests cover the generated number, the
 * invoice type boxes, the taxpayer picker, a computed amount and refused saves. The list test
 * shows enable being cancelled when a selected task's tax numbers fail the check.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * Automatic deduction task configs: the edit page and the list's enable.
 */
class AutoDeductTaskTest {

    /**
     * DATA leaves its data object open so tests can append more tables before closing it with "}".
     */
    private static final String DATA = "{context:{userId:'10',orgId:100},data:{bos_org:[{id:100,name:'深圳'},{id:200,name:'广州'},{id:300,name:'东莞'}],"
            + "bos_user:[{id:10,name:'张三'}],bos_perm_grant:[{id:1,user:10,org:100,entity:'rim_auto_deduction_task',perm_item:'*'}],"
            + "rim_enterprise:[{org:100,tax_no:'T1',name:'深圳'},{org:200,tax_no:'T2',name:'广州',tax_status:'2'},"
            + "{org:300,tax_no:'T3',name:'东莞',taxpayer_type:'2'},{org:400,tax_no:'T4',dk_type:'4'}]";

    /**
     * EDIT opens the edit page on a model whose stored invoicetype list is "1,3" with one empty
     * userorg row; taxpayer_org is registered as a base-data edit so F7 events reach it.
     */
    private static final String EDIT = "{open:'kd.imc.rim.formplugin.deduction.AutoDeductTaskEditPlugin',form:'rim_auto_deduction_task',"
            + "controls:{taxpayer_org:'kd.bos.form.field.BasedataEdit'},model:{name:'自动抵扣',invoicetype:'1,3',userorg:[{}]}}";

    @Test
    void newTaskGetsANumberAndItsOptionBoxesFollowTheStoredLists() {
        // Starting from "1,3", the steps set box 4 on, 1 off, 000 on and 3 on. After save, the
        // printed record has invoicetype "3" and only invoicetype3 true, so boxes 4 and 000 end up
        // false although they were set.
        List<String> lines = Runs.run(DATA + "},steps:[" + EDIT + ",{event:'propertyChanged',field:'invoicetype4',value:true},"
                + "{event:'propertyChanged',field:'invoicetype1',value:false},{event:'propertyChanged',field:'invoicetype000',value:true},"
                + "{event:'propertyChanged',field:'invoicetype3',value:true},{event:'propertyChanged',field:'taxpayer_org',value:100,row:0},"
                + "{event:'operation',op:'save'}],print:['rim_auto_deduction_task']}");
        // The expected number is FPY followed by today's date, formatted at run time so the
        // assertion matches whenever it runs.
        Runs.assertLine(lines, "\"number\":\"FPY" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        Runs.assertLine(lines, "\"invoicetype\":\"3\"", "\"invoicetype000\":false", "\"invoicetype1\":false", "\"invoicetype3\":true",
                "\"invoicetype4\":false");
    }

    @Test
    void copiedTaskGetsItsOwnNumber() {
        // Copying task 1, whose number is FPY-OLD, must produce a fresh FPY-plus-date number while
        // the name carries over.
        List<String> lines = Runs.run(DATA + ",rim_auto_deduction_task:[{id:1,number:'FPY-OLD',name:'自动抵扣',userorg:[{taxpayer_org:100}]}]},"
                + "steps:[{open:'kd.imc.rim.formplugin.deduction.AutoDeductTaskEditPlugin',form:'rim_auto_deduction_task',copy:1},"
                + "{values:'number,name'}]}");
        Runs.assertLine(lines, "values: number=FPY" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), "name=自动抵扣");
    }

    @Test
    void taxpayerPickerIsLimitedToPermittedOrgsAndFillsTheRow() {
        // The picker filter holds only org 100, the one org the user's grant covers; picking it
        // fills the row with the org name and tax number T1.
        List<String> lines = Runs.run(DATA + "},steps:[" + EDIT + ",{event:'beforeF7Select',field:'taxpayer_org',entity:'bos_org'},"
                + "{event:'propertyChanged',field:'taxpayer_org',value:100,row:0},{entry:'userorg'}]}");
        Runs.assertLine(lines, "F7 taxpayer_org filters: [id in [100]]");
        Runs.assertLine(lines, "深圳", "T1");
    }

    @Test
    void inputTaxAmountFollowsTheAmountsAndModeOneNeedsTheRate() {
        // The printed input tax amount is 8300, which matches 13000 − 100000 × 3.5% + 200 + 100 −
        // 1500. Setting the rate to 0 under deductconfig 1 then makes the second save fail with
        // the rate-required error.
        List<String> lines = Runs.run(DATA + "},steps:[" + EDIT + ",{event:'propertyChanged',field:'taxpayer_org',value:100,row:0},"
                + "{event:'propertyChanged',field:'current_period_taxamount',value:13000},{event:'propertyChanged',field:'current_period_amount',value:100000},"
                + "{event:'propertyChanged',field:'tax_burden_rate',value:3.5},{event:'propertyChanged',field:'input_out_amount',value:200},"
                + "{event:'propertyChanged',field:'exit_return_taxamount',value:100},{event:'propertyChanged',field:'begin_period_amount',value:1500},"
                + "{event:'propertyChanged',field:'deductconfig',value:'1'},{event:'operation',op:'save'},"
                + "{event:'propertyChanged',field:'tax_burden_rate',value:0},{event:'operation',op:'save'}],print:['rim_auto_deduction_task']}");
        Runs.assertLine(lines, "\"input_taxamount\":\"8300\"");
        Runs.assertLine(lines, "error: 请填写“税负率(%)”。");
        Runs.assertLine(lines, "operation save cancelled");
    }

    @Test
    void saveIsRefusedForSmallScaleOrAbnormalTaxpayers() {
        // Org 300 (T3) is refused with the small-scale taxpayer message, and org 200 (T2) is
        // refused for its taxpayer status; no save line appears for either.
        List<String> lines = Runs.run(DATA + "},steps:[" + EDIT + ",{event:'propertyChanged',field:'taxpayer_org',value:300,row:0},"
                + "{event:'operation',op:'save'},{event:'propertyChanged',field:'taxpayer_org',value:200,row:0},{event:'operation',op:'save'}]}");
        Runs.assertLine(lines, "message: T3：小规模纳税人不支持抵扣勾选");
        Runs.assertLine(lines, "message: 自动抵扣：税号T2纳税人状态为“非正常”。");
        Runs.assertNoLine(lines, "] saved");
    }

    @Test
    void enableIsCancelledWhenATaxpayerFailsTheCheck() {
        // The first enable has only task 1 (T1) selected. Selecting both tasks then yields one
        // message each for T4 and T9 under task 2's name and cancels the enable, and task 1
        // produces no message.
        List<String> lines = Runs.run(DATA + ",rim_auto_deduction_task:[{id:1,name:'甲',userorg:[{taxpayer_tax_no:'T1'}]},"
                + "{id:2,name:'乙',userorg:[{taxpayer_tax_no:'T4'},{taxpayer_tax_no:'T9'}]}]},steps:["
                + "{open:'kd.imc.rim.formplugin.deduction.AutoDeductTaskListPlugin',form:'rim_auto_deduction_task',selected:[1]},"
                + "{event:'operation',op:'enable'},{event:'select',rows:[1,2]},{event:'operation',op:'enable'}]}");
        Runs.assertLine(lines, "message: 乙：税号T4未配置数电账号。", "乙：税号T9未维护企业信息。");
        Runs.assertLine(lines, "operation enable cancelled");
        Runs.assertNoLine(lines, "甲：");
    }
}
