/*
 * Checks bill-match rule records during an operation. Each record must enable at least one
 * tolerance among amount, unit price and quantity. Any enabled tolerance in absolute mode must not
 * have a negative absolute value. checkMustInput throws on the first failure, and validate turns
 * that into an error message for that record only, so the other records are still checked.
 */
package kd.imc.rim.formplugin.billmatch.rule.op.validator;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * @description 单据匹配规则操作时插件类
 */
public class BillMatchRuleValidator extends AbstractValidator {

    /**
     * Value of a percent_abs_* field that selects absolute mode; any other value, null included,
     * skips the negativity check for that tolerance.
     */
    private static final String ABS_VALUE = "1";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            try {
                checkMustInput(dynamicObject);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }

    }

    private void checkMustInput(DynamicObject dynamicObject) throws KDBizException {
        boolean choseInvoiceAmount = dynamicObject.getBoolean("invoice_amount");
        boolean choseUnitPrice = dynamicObject.getBoolean("unit_price");
        boolean choseNum = dynamicObject.getBoolean("num");
        if (!choseInvoiceAmount && !choseUnitPrice && !choseNum) {
            throw new KDBizException(ResManager.loadKDString("至少设置一个容差", "BillMatchRuleOpValidator_0", "imc-rim-formplugin"));
        }
        // 遍历已勾选的容差项: 金额、单价、数量
        ArrayList<String> list = new ArrayList<>();
        if (choseInvoiceAmount) {
            list.add("amount");
        }
        if (choseUnitPrice) {
            list.add("price");
        }
        if (choseNum) {
            list.add("num");
        }
        for (String suffix : list) {
            // Field names are built from the suffix; for example, num gives percent_abs_num and
            // abs_num.
            String percentOrAbs = dynamicObject.getString("percent_abs_" + suffix);
            if (ABS_VALUE.equals(percentOrAbs)) {
                BigDecimal absValue = dynamicObject.getBigDecimal("abs_" + suffix);
                // Zero passes; only values below zero are rejected.
                if (absValue.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadKDString("容差参数绝对值的输入不能为负数",
                            "BillMatchRuleOpValidator_1", "imc-rim-formplugin"));
                }
            }
        }
    }
}
