/*
 * Assigns the selected invoices to another user in two steps. operate checks that invoices are
 * selected and that the current user has permission on each invoice's org. It then opens a
 * bos_user list picker whose close callback is keyed by the type string. closedCallBack reads the
 * selection again from the list view and takes the first user returned. For each invoice whose
 * expense_status is "1" or empty, it either adds a first collector entry or moves the entries
 * collected by the current user to the chosen user, saving as it goes. It finally reports failures
 * invoice by invoice and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票指派
 */
public class RelayInvoiceService extends InvoiceOperateService {


    /**
     * type must be "relay_invoice" for operate to act; it is also passed as the CloseCallBack
     * action id.
     */
    public RelayInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if ("relay_invoice".equals(type)) {
            // 发票指派
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            QFilter idQF = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // Only id and org_id are loaded here, which is enough for the permission check; the
            // full invoices are loaded again in closedCallBack.
            DynamicObject[] invoiceInfo = BusinessDataServiceHelper.load("rim_invoice", "id,org_id", new QFilter[]{idQF});
            // 校验权限
            long[] orgIds = Arrays.stream(invoiceInfo).mapToLong(m -> m.getLong("org_id")).toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            // The Boolean side of the pair decides whether the picker opens; when it is false, the
            // String side is shown only if it is non-empty.
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            if (permissionPair.getRight()) {
                // The user list is created with false as its second argument, and closedCallBack
                // uses only the first key returned from it.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", false);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                lsp.setCloseCallBack(closeCallBack);
                this.plugin.getView().showForm(lsp);
            } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    /**
     * 选择用户弹窗回调方法，将所选发票指派给该用户
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The invoices come from the list's selection at callback time, not from operate, so that
        // selection must still be in place when the picker closes.
        ListSelectedRowCollection selectCollection = ((IListView) this.plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // The picker's result is cast to a ListSelectedRowCollection; a null result ends the
        // callback with no message and no list refresh.
        ListSelectedRowCollection userList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (userList == null) {
            return;
        }
        Object[] primaryKeyValues = userList.getPrimaryKeyValues();
        List<Map<String, Object>> successList = Lists.newArrayList();
        List<Map<String, Object>> failList = Lists.newArrayList();

        // 单选只取第一条数据处理。
        if (primaryKeyValues != null) {
            // Only the first key is used, cast to Long; any later keys are ignored.
            Long userId = (Long) (primaryKeyValues[0]);
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // The full rim_invoice entity is loaded so that the collector entries, expense_status
            // and the fields used in failure messages are all at hand.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("rim_invoice"));

            for (DynamicObject invoice : invoices) {
                String expenseStatus = invoice.getString("expense_status");
                // Only invoices whose expense_status is "1" or empty are assigned; every other
                // invoice goes to failList unchanged.
                if ("1".equals(expenseStatus) || StringUtils.isEmpty(expenseStatus)) {
                    DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                    if (CollectionUtils.isEmpty(users)) {
                        // An invoice with no collector entries gets one new entry with both
                        // collect_user and rim_user set to the chosen user, and the whole invoice
                        // is saved right away, one save call per invoice.
                        DynamicObject object = users.addNew();
                        object.set("collect_user", userId);
                        object.set("rim_user", userId);
                        SaveServiceHelper.save(new DynamicObject[]{invoice});
                        successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                    } else {
                        // With existing entries the operating user must be known, because only the
                        // entries they collected are moved; a missing RequestContext or user id
                        // aborts the callback with MsgException.
                        String currentUserId = RequestContext.get() != null ? RequestContext.get().getUserId() : null;
                        if (currentUserId == null) {
                            throw new MsgException("1001", "current user is null");
                        }
                        boolean relayed = false;
                        for (DynamicObject user : users) {
                            DynamicObject collectUser = user.getDynamicObject("collect_user");
                            if (collectUser == null) {
                                continue;
                            }
                            Object pkValue = collectUser.getPkValue();
                            // The entry's collector key is turned into a string so it can be
                            // compared with the request's user id, which is a string.
                            String collectUserId = pkValue != null ? pkValue.toString() : null;
                            // Only entries whose collector is the current user are reassigned. The
                            // invoice is added to successList once, however many entries matched,
                            // and an invoice with no match is counted in neither list.
                            if (currentUserId.equals(collectUserId)) {
                                user.set("collect_user", userId);
                                // Only the matched entry is updated, not the whole invoice, and
                                // only collect_user changes; rim_user keeps its old value.
                                SaveServiceHelper.update(new DynamicObject[]{user});
                                relayed = true;
                            }
                        }
                        if (relayed) {
                            successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                        }
                    }
                } else {
                    failList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                }
            }

        }
        StringBuilder message = new StringBuilder();
        if (failList.size() > 0) {
            for (Map<String, Object> map : failList) {
                Object invoice_type = map.get("invoice_type");
                String msg = "";
                // Invoices of the OTHER_INVOICE type are named by total amount, and intValue drops
                // the fraction, so 123.99 shows as 123; all other types are named by code and
                // number joined with "-".
                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice_type)) {
                    Object total_amount = map.get("total_amount");
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：金额%1$s", "RelayInvoiceService_10", "imc-rim-formplugin"), (BigDecimalUtil.transDecimal(total_amount)).intValue());
                } else {
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：发票%1$s", "RelayInvoiceService_1", "imc-rim-formplugin"), InvoiceConvertUtils.getInvoiceCodeAndNo((String) map.get("invoice_code"), (String) map.get("invoice_no"), "-"));
                }
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // The plain success notice appears whenever failList is empty, whatever successList holds;
        // otherwise the detail dialog shows the success and failure counts with the messages.
        if (failList.size() == 0) {
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("发票指派成功。", "RelayInvoiceService_2", "imc-rim-formplugin"));
        } else {
            ViewUtil.showMessage(this.plugin, ResManager.loadKDString("发票指派详情", "RelayInvoiceService_3", "imc-rim-formplugin"), message.toString(), successList.size(), failList.size());
        }
        // Selection is cleared and the list reloaded after both outcomes, so the saved collector
        // changes show.
        BillList billlist = this.plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

}
