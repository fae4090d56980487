/*
 * Marks the selected passenger-transport invoices as deducted or not deducted in the local invoice
 * records, depending on the operation type given at construction. operate reads the list's
 * selected rows, stops early if nothing is selected or the inherited permission check fails, then
 * loads the invoices and validates each one. Each valid invoice is updated and saved on its own,
 * and each rejected one adds a line to a single message. That message is shown with the success
 * and failure counts, and the list is then refreshed. taxPeriod supplies the period stamped on
 * invoices being deducted.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 旅客运输税额抵扣（deduction_tax）和撤销（undeduction_tax）：在本地标记旅客运输发票的抵扣状态
 * （transport_deduction 1 已抵扣、0 未抵扣），抵扣时记组织当前的税款所属期和有效抵扣税额
 */
public class DeductTaxOperateService extends InvoiceOperateService {

    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The cast assumes the plugin's view is a list view, which is also where the billlistap
        // control refreshed at the end lives.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductTaxOperateService_0",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        if (!checkInvoiceOrgsPermission(type, selected.getPrimaryKeyValues())) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,invoice_type,invoice_code,"
                + "invoice_no,org,transport_deduction,tax_period,effective_tax_amount,total_tax_amount,select_time",
                new QFilter("id", "in", selected.getPrimaryKeyValues()).toArray());
        // Any type other than OPERATE_TYPE_TAX_SELECT is handled as the undo operation.
        boolean deduct = OPERATE_TYPE_TAX_SELECT.equals(type);
        StringBuilder message = new StringBuilder();
        int success = 0;
        for (DynamicObject invoice : invoices) {
            String error = null;
            // Only the exact string "1" counts as deducted, so null or any other value is handled
            // as not deducted.
            boolean deducted = "1".equals(invoice.getString("transport_deduction"));
            // The invoice-type test comes first, so a non-transport invoice reports only that
            // error, even if its deduction flag is also set.
            if (!InputInvoiceTypeEnum.canTransportDeduction(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")))) {
                error = ResManager.loadKDString("不是旅客运输发票", "DeductTaxOperateService_1", "imc-rim-formplugin");
            } else if (deduct && deducted) {
                error = ResManager.loadKDString("已抵扣", "DeductTaxOperateService_2", "imc-rim-formplugin");
            } else if (!deduct && !deducted) {
                error = ResManager.loadKDString("未抵扣，不能撤销", "DeductTaxOperateService_3", "imc-rim-formplugin");
            }
            if (error != null) {
                // Produces one line per rejected invoice, such as the code/number group followed
                // by the reason, with the invoice left unchanged.
                message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductTaxOperateService_4",
                        "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"),
                        invoice.getString("invoice_no")), error)).append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // Undo clears tax_period and select_time, but effective_tax_amount keeps the value
            // written at deduction.
            invoice.set("transport_deduction", deduct ? "1" : "0");
            invoice.set("tax_period", deduct ? taxPeriod(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"))) : null);
            if (deduct) {
                invoice.set("effective_tax_amount", invoice.get("total_tax_amount"));
            }
            invoice.set("select_time", deduct ? new Date() : null);
            // Saving one invoice at a time means invoices saved earlier in the loop stay saved if
            // a later save throws.
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            success++;
        }
        // Failures are counted as loaded invoices minus successes, so a selected id that no longer
        // loads is not counted at all.
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, invoices.length - success);
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }

    private static Date taxPeriod(Long orgId) {
        String skssq = DeductionConstant.getSkssq(orgId);
        // If the organization has a stored period string, it is read with pattern yyyyMM (for
        // example "202403"); otherwise the first date of the current month is used.
        return StringUtils.isEmpty(skssq) ? DateUtils.getFirstDateOfMonth(new Date()) : DateUtils.stringToDate(skssq, "yyyyMM");
    }
}
