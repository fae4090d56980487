/*
 * Changes whether the selected invoices are deductible. operate checks the selection and saves the
 * selected count in the page cache. It then checks org permission for those invoices and opens the
 * rim_modify_deduction_flag form as a modal dialog, but only when every selected invoice has the
 * same invoice type. closedCallBack reads what that dialog returns and reports either full success
 * or the refused invoices against the saved count. It then refreshes the list. The count saved
 * under "operateSum" is the only state the two calls share, so the dialog must have been opened by
 * operate on the same page.
 */
package kd.imc.rim.formplugin.query.operate;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 *  修改是否可抵扣
 */
public class ModifyDeductionFlagService extends InvoiceOperateService {

    /**
     * type is both the action key that operate matches and the action id given to the dialog's
     * CloseCallBack; both values go into inherited fields.
     */
    public ModifyDeductionFlagService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * 根据操作标识，处理不同的业务
     */
    @Override
    public void operate() {
        if ("modify_deduction_flag".equals(type)) {
            // 修改是否可抵扣标识
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // 至少要选择一张发票
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
            // The count is stored as a string before the permission and type checks, so it is set
            // even when no dialog opens; closedCallBack parses it back to work out how many
            // invoices succeeded.
            this.plugin.getPageCache().put("operateSum", primaryKeyValues.length + "");
            // 查询所选发票的组织和发票类型
            DynamicObjectCollection query = QueryServiceHelper.query("rim_invoice", "invoice_type,org_id", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            // One org id per queried row, duplicates kept; the Boolean side of the returned pair
            // decides whether to go on, and the String side is shown as a tip only when it is
            // non-empty, so a refusal can pass with no message.
            long[] orgIds = query.stream().mapToLong(m -> m.getLong("org_id")).toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
            // Distinct invoice types are counted only after permission passes; for example, rows
            // typed A, A, B give two distinct values and the action stops with a tip.
            if (permissionPair.getRight()) {
                // 查询对应发票类型
                long[] invoiceTypes = query.stream().mapToLong(m -> m.getLong("invoice_type")).distinct().toArray();
                // 单次操作只支持同一种发票类型
                if (invoiceTypes.length > 1) {
                    this.plugin.getView().showTipNotification(ResManager.loadKDString("所选发票有多种发票类型，单次操作只支持同一种发票类型，请重新选择", "ModifyDeductionFlagService_0", "imc-rim-formplugin"), 2000);
                    return;
                }
                // 显示界面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("rim_modify_deduction_flag");
                showParameter.setParentPageId(this.plugin.getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 设置返回参数处理
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                // 设置自定义参数
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
                param.put("ids", primaryKeyValues);
                // invoiceTypes[0] is the single type left after the check above; the dialog gets
                // it together with the selected ids in the map under the custom param key "param".
                param.put("invoiceType", invoiceTypes[0]);
                showParameter.setCustomParam("param", param);
                showParameter.setCloseCallBack(closeCallBack);
                this.plugin.getView().showForm(showParameter);
            } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    /**
     * 根据返回标记位，返回结果
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return ends the callback with no message and no list refresh.
        if (returnData == null) {
            return;
        }
        // A String return of any content counts as full success; any other non-null value is cast
        // to a List of invoice code-number strings that could not be modified, one message line
        // each.
        if (returnData instanceof String) {
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceVouchListPlugin_1", "imc-rim-formplugin"), 2000);
        } else {
            List<String> cannotModifyList = (List<String>) returnData;
            StringBuilder message = new StringBuilder();
            if (cannotModifyList.size() > 0) {
                for (String invoiceCodeNo : cannotModifyList) {
                    message.append(invoiceCodeNo).append(ResManager.loadKDString("状态非未勾选或者发票状态非正常或部分红冲，不允许修改是否可抵扣标识", "ModifyDeductionFlagService_2", "imc-rim-formplugin"))
                            .append(ViewUtil.LINE_SEPARATOR);
                }
            }
            String operateSum = plugin.getPageCache().get("operateSum");
            // Worked example: 5 invoices selected and 2 returned as refused give 3 successes and 2
            // failures in the summary; the 5 comes from the page cache written in operate.
            int sum = Integer.parseInt(operateSum);
            ViewUtil.showMessage(this.plugin, ResManager.loadKDString("修改是否可抵扣", "ModifyDeductionFlagService_1", "imc-rim-formplugin"), message.toString(), sum - cannotModifyList.size(), cannotModifyList.size());
        }
        // 操作后需要刷新下界面
        BillList billlist = this.plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }


}
