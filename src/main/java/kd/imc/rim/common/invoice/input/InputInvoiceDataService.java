/*
 * Soft-deletes input invoices. All invoices are loaded and checked first. Only when every
 * expense_status is empty or "1" is the delete field set to "0" on all of them and the batch
 * saved, so one linked invoice blocks the whole batch and nothing changes.
 */
package kd.imc.rim.common.invoice.input;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 进项发票数据
 */
public class InputInvoiceDataService {

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDataService.class);

    /** delete 字段：1 正常，0 已删除 */
    private static final String DELETED = "0";

    /**
     * 删除发票（标记为已删除，发票查询不再显示）；有一张不是“未用”状态（已关联报销单）时整批不删
     */
    public void deleteInvoice(Object[] invoicePks) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load(invoicePks, EntityMetadataCache.getDataEntityType("rim_invoice"));
        for (DynamicObject invoice : invoices) {
            String expenseStatus = invoice.getString("expense_status");
            // Example: statuses "1", "" and "2" make the third invoice throw with its code and
            // number, and nothing is saved.
            if (!StringUtils.isEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票%s已关联报销单，不能删除。",
                        "InputInvoiceDataService_0", "imc-rim-common"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"))));
            }
        }
        for (DynamicObject invoice : invoices) {
            // The rows stay in the table; only the flag changes, so the records are kept.
            invoice.set("delete", DELETED);
        }
        SaveServiceHelper.save(invoices);
        LOGGER.info("删除发票" + invoices.length + "张");
    }
}
