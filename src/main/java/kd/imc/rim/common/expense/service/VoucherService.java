/*
 * Clears the voucher fields on invoices whose links changed and saves them. ExpenseService then
 * refreshes their expense details from the same loaded objects.
 */
package kd.imc.rim.common.expense.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票上的凭证信息
 */
public class VoucherService {

    /**
     * 已入账发票的关联变化后：清掉发票上的凭证信息，再按关联刷新主表的报销信息
     *
     * @param serialNos 发票流水号
     * @param invoices  调用方都不给（null）：发票按流水号加载
     */
    public void deleteVouchAndInvoiceMain(List<String> serialNos, DynamicObject[] invoices) {
        // Null or empty serial numbers mean there is nothing to clear, and this also keeps an
        // empty in-list out of the query.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Expense fields are loaded along with the voucher fields because the same objects are
        // handed to updateInvoiceMain afterwards.
        DynamicObject[] mains = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,expense_id,expense_num,expense_status,vouch_id,vouch_no,vouch_business_date,vouch_account_date,vouch_resource",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject invoice : mains) {
            invoice.set("vouch_id", null);
            invoice.set("vouch_no", null);
            invoice.set("vouch_business_date", null);
            invoice.set("vouch_account_date", null);
            invoice.set("vouch_resource", null);
        }
        // The cleared voucher fields are saved before updateInvoiceMain runs on the same objects.
        SaveServiceHelper.save(mains);
        new ExpenseService().updateInvoiceMain(serialNos, mains);
    }
}
