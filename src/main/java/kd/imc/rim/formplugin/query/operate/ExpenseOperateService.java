/*
 * Opens the form for adding expense information to the invoices selected in a list, then saves
 * what that form returns. operate loads the selection's serial numbers, expense status and org ids
 * and runs checkMustAllPermission on the org ids. It then rejects the selection if any invoice has
 * a non-empty status other than "1". It collects the distinct serial numbers and both caches them
 * and passes them to the modal rim_add_expense form. closedCallBack reads the cached serials back
 * and hands them, with the form's returned map, to ExpenseRelationService.saveExpenseInfo before
 * clearing and refreshing the billlistap list. The page-cache entry add_expense_serials is the
 * state these two methods share, so operate must run before the callback.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 添加报销信息
 *
 */
public class ExpenseOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(ExpenseOperateService.class);

    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 获得选中的发票信息
        final AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        // The plugin must be an AbstractListPlugin whose view is an IListView; otherwise the casts
        // throw ClassCastException.
        final ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票","ExpenseOperateService_7","imc-rim-formplugin"),2000);
            return;
        }
        LOGGER.info("维护报销信息，pkValue：{}，", selectCollection.getPrimaryKeyValues());
        final QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Rows come from QueryServiceHelper as plain query results; only org_id, expense_status
        // and serial_no are read below.
        final DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
            "id,serial_no,expense_status,total_amount,org_id", new QFilter[] { filte });

        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // A true right side lets the operation go on; otherwise the left side is shown if it is
        // non-empty.
        final Pair<String, Boolean> permissionPair = this.checkMustAllPermission(this.type, orgIdList);
        if (permissionPair.getRight()) {
            final StringBuilder serialNos = new StringBuilder();
            Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
            for (final DynamicObject object : invoiceCollection) {
                final String expense_status = object.getString("expense_status");
                // The first invoice whose status is neither empty nor "1" aborts the whole
                // operation: nothing is cached and no form opens.
                if (!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)) {
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("部分发票在用或者已用，请选择“未用”状态的发票进行。","ExpenseOperateService_8","imc-rim-formplugin"),2000);
                    return;
                }
                String serial_no = object.getString("serial_no");
                // The map only marks serials already seen, so each serial appears once. For
                // serials A, B, A the result is "A,B,", always with a trailing comma.
                if (!invoiceMap.containsKey(serial_no)){
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no,serial_no);
                }
            }
            // The list is cached so that closedCallBack, which runs after the dialog closes, can
            // read the same serials back.
            this.plugin.getPageCache().put("add_expense_serials", serialNos.toString());
            FormShowParameter showParameter = new FormShowParameter();
            final Map<String, Object> customParams = new HashMap<String, Object>(8);
            customParams.put("serials", serialNos.toString());
            showParameter.setCustomParams(customParams);
            LOGGER.info("维护报销信息，customParam：{}，", customParams);
            showParameter.setFormId("rim_add_expense");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses type as its action id; closedCallBack does not check the
            // action id.
            final CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            this.plugin.getView().showForm(showParameter);
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to a map without a check. It is null when the dialog closes
        // without data, and then nothing happens.
        final Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null) {
            // When updateBillList is "1" the list is only cleared and refreshed, and no expense
            // information is saved.
            if ("1".equals(data.get("updateBillList"))) {
                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
                return;
            }
            final String serials = this.plugin.getPageCache().get("add_expense_serials");
            try {
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                expenseRelationService.saveExpenseInfo(data, serials);
            } catch (MsgException e) {
                this.plugin.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s","ExpenseOperateService_6","imc-rim-formplugin"), e.getMessage()));
                return;
            }
            // The selection is cleared before the refresh, so a later operation starts from an
            // empty selection.
            BillList billlist = this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
