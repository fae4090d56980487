/*
 * Hooks into the in-stock bill save operation by adding InStockBillSaveValidator, so its checks
 * and field filling run on the bills being saved.
 */
package kd.imc.rim.formplugin.billmatch.instock.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.rim.formplugin.billmatch.instock.op.validator.InStockBillSaveValidator;

/**
 * InStockBillSaveOpPlugin 入库单保存的操作插件，注册保存校验器
 */
public class InStockBillSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InStockBillSaveValidator());
    }
}
