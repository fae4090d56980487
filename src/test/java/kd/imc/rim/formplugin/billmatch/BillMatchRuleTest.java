/*
 * Drives the match-rule list and edit plugins, the field-setting dialog, the rule save operation
 * and the match-status dialog through Runs scenarios. Each scenario is a context, seeded data and
 * an ordered list of steps, and an event step acts on the page opened before it. Results are
 * checked on the recorded output lines, or by reading the saved rule back with
 * BusinessDataServiceHelper.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.Runs;

class BillMatchRuleTest {
    /**
     * Org 101 sits under root org 100, and the rule tests depend on that parent link when a rule's
     * org is moved or kept.
     */
    private static final String ORGS = "bos_org:[{id:100,number:'ROOT'},{id:101,number:'SUB',parent:100}]";
    private static final String LIST = "'kd.imc.rim.formplugin.billmatch.rule.BillMatchRuleListPlugin'";
    private static final String EDIT = "'kd.imc.rim.formplugin.billmatch.rule.BillMatchRuleEditPlugin'";

    @Test
    void defaultRuleMovesToTheRootOrg() {
        // Opening the list alone, with no click, moves the rule with this id from org 101 to root
        // 100 and sets control strategy 5.
        Runs.run("{context:{orgId:101},data:{" + ORGS + ",rim_bill_match_rule:[{id:2232029081094919168,createorg:101,useorg:101}]},"
                + "steps:[{open:" + LIST + ",form:'rim_bill_match_rule'}]}");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(2232029081094919168L, "rim_bill_match_rule");
        assertEquals(100L, rule.getLong("createorg"));
        assertEquals(100L, rule.getLong("useorg"));
        assertEquals("5", rule.getString("ctrlstrategy"));
    }

    @Test
    void strategyChangeOfTheDefaultRuleIsRefused() {
        // Step 2 clicks with only rule 5 selected and must not throw. Step 4 clicks with the
        // default-id rule among the rows and is refused.
        List<String> lines = Runs.run("{data:{rim_bill_match_rule:[{id:2232029081094919168},{id:5}]},steps:["
                + "{open:" + LIST + ",form:'rim_bill_match_rule',selected:[5]},{event:'itemClick',key:'bdctrlchange'},"
                + "{event:'select',rows:[5,2232029081094919168]},{event:'itemClick',key:'bdctrlchange'}]}");
        Runs.assertLine(lines, "step 4 threw", "默认规则不允许变更管控策略。");
        Runs.assertNoLine(lines, "step 2 threw");
    }

    @Test
    void editPageDefaultsAndTolerancePanels() {
        List<String> lines = Runs.run("{context:{orgId:101},data:{" + ORGS + "},steps:[{open:" + EDIT + ",form:'rim_bill_match_rule'},"
                + "{event:'propertyChanged',field:'num',value:true},{event:'operation',op:'save'}]}");
        Runs.assertLine(lines, "setVisible(false): flexpanelap15");
        Runs.assertLine(lines, "setVisible(true): flexpanelap17");
        DynamicObject rule = BusinessDataServiceHelper.load("rim_bill_match_rule", "", null)[0];
        assertEquals(101L, rule.getLong("createorg"));
        assertEquals("remark", rule.getString("key"));
    }

    @Test
    void unitConversionOpensInANewTab() {
        List<String> lines = Runs.run("{steps:[{open:" + EDIT + ",form:'rim_bill_match_rule'},{event:'click',key:'unit_convert_settings'}]}");
        Runs.assertLine(lines, "showForm bos_list billFormId=bd_measureunitconv", "MainNewTabPage");
    }

    @Test
    void chosenFieldComesBackToTheRule() {
        // The as:'edit' name lets the field-setting page open with parent:'edit', so its return
        // reaches this edit page. The first OK, with no row chosen, only gives a tip; the second,
        // after row 2 is chosen, returns invoice_no and sets the parent's label.
        List<String> lines = Runs.run("{steps:[{open:" + EDIT + ",form:'rim_bill_match_rule',as:'edit'},{event:'click',key:'field_setting'},"
                + "{open:'kd.imc.rim.formplugin.billmatch.rule.FieldSettingPlugin',form:'rim_field_setting',parent:'edit'},"
                + "{event:'click',key:'btnok'},{event:'selectEntryRows',key:'entryentity',rows:[2]},{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "showForm rim_field_setting Modal callback=rim_field_settings");
        Runs.assertLine(lines, "tip: 请选择字段");
        Runs.assertLine(lines, "returnDataToParent", "\"key\":\"invoice_no\"");
        Runs.assertLine(lines, "labelap9 setText: 发票号码");
    }

    @Test
    void ruleValidatorNamesTheBadRules() {
        // Row 1 passes with a zero absolute tolerance, row 2 sets no tolerance, row 3 has a
        // negative absolute quantity, and row 4 passes with the percent_abs_price '0' setting: 2
        // passed, 2 failed.
        List<String> lines = Runs.run("{steps:[{operation:'kd.imc.rim.formplugin.billmatch.rule.op.BillMatchRuleOpPlugin',op:'save',"
                + "entity:'rim_bill_match_rule',rows:[{invoice_amount:true,percent_abs_amount:'1',abs_amount:0},{},"
                + "{num:true,percent_abs_num:'1',abs_num:-1},{unit_price:true,percent_abs_price:'0',percent_price:-3}]}]}");
        Runs.assertLine(lines, "on row 2: 至少设置一个容差");
        Runs.assertLine(lines, "on row 3: 容差参数绝对值的输入不能为负数");
        Runs.assertLine(lines, "save: 2 passed, 2 failed");
    }

    @Test
    void modifiedMatchStatusIsReturned() {
        List<String> lines = Runs.run("{steps:[{open:'kd.imc.rim.formplugin.billmatch.ModifyMatchStatusPlugin',form:'rim_modify_match_status'},"
                + "{event:'click',key:'btnok'},{event:'propertyChanged',field:'match_status',value:'3'},{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "tip: 请选择要修改的匹配状态");
        Runs.assertLine(lines, "returnDataToParent: 3");
        Runs.assertLine(lines, "[rim_modify_match_status] close");
    }
}
