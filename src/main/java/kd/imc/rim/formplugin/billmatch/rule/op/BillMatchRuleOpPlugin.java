/*
 * Registers BillMatchRuleValidator on the operation, so each rule record it handles is checked for
 * its tolerance settings before the operation goes ahead.
 */
package kd.imc.rim.formplugin.billmatch.rule.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.rim.formplugin.billmatch.rule.op.validator.BillMatchRuleValidator;

/**
 * @description 单据匹配规则插件
 */
public class BillMatchRuleOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BillMatchRuleValidator());
    }
}
