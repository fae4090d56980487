/*
 * Blocks the audit of a bill while invoices linked to it are still unsigned. The validator added
 * in onAddValidators runs once per bill. It reads the serial numbers tied to the bill's id in
 * rim_expense_relation, then counts the rim_invoice rows with those serials whose original_state
 * is "0". When that count is above zero, it adds one message to the bill carrying the count.
 */
package kd.imc.rim.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票签收审核
 */
public class InvoiceSignAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extDataEntityArr = this.getDataEntities();
                for (ExtendedDataEntity extDataEntity : extDataEntityArr) {
                    Object pkId = extDataEntity.getBillPkId();
                    // The bill key is compared as a string, so pkId must be non-null here. A bill
                    // with no relation rows passes without a message.
                    QFilter filter = new QFilter("expense_id", "=", pkId.toString());
                    DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation",
                            "id,serial_no", new QFilter[]{filter});
                    if (collect == null || collect.isEmpty()) {
                        continue;
                    }
                    List<String> serailList = new ArrayList<>(collect.size());
                    for (DynamicObject obj : collect) {
                        serailList.add(obj.getString("serial_no"));
                    }
                    // Both filters apply together, so an invoice is counted only if it matches a
                    // linked serial and also has state "0". For example, three linked serials of
                    // which two are still "0" give a message with 2.
                    QFilter originalStateFilter = new QFilter("original_state", "=", "0");
                    QFilter serialFilter = new QFilter("serial_no", "in", serailList);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id",
                            new QFilter[]{originalStateFilter, serialFilter});
                    if (collection == null || collection.isEmpty()) {
                        continue;
                    }
                    this.addMessage(extDataEntity, String.format(
                            ResManager.loadKDString("%1$s个发票未签收。",
                                    "InvoiceSignAuditOpPlugin_0",
                                    "imc-rim-formplugin", new Object[0]), collection.size()));
                }
            }
        });
    }
}
