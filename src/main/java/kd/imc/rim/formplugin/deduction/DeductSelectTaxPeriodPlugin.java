/*
 * Drives a dialog that asks for a deduction tax period. The period defaults to the org's current
 * period and is returned to the parent on OK.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 填写抵扣税期
 */
public class DeductSelectTaxPeriodPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //默认值
        String skssq = DeductionConstant.getSkssq(Long.valueOf(RequestContext.get().getOrgId()));
        // The first day of the current month is used unless the org has a period, which is parsed
        // as a yyyyMM year-month string.
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if(StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        this.getModel().setValue("tax_period", taxPeriod);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {

            Object tax_period = this.getModel().getValue("tax_period");

            // An empty period keeps the dialog open with an error instead of returning null to the
            // parent.
            if (null == tax_period) {
                this.getView().showErrorNotification(ResManager.loadKDString("抵扣税期不能为空。", "DeductSelectTaxPeriodPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // The raw model value is returned without conversion.
            this.getView().returnDataToParent(tax_period);
            this.getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }
    }
}
