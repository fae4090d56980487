/*
 * Signs or unsigns invoices from the list, depending on whether type is "invoice_sign". operate
 * takes the selected rows, or every row of the current list when nothing is selected, loads those
 * invoices and checks org permission. It then groups the invoices that have a serial number and
 * are not yet in the target state by invoice type. For each group it sums the amount, counts the
 * invoices and joins the serial numbers. The groups and the target status go as custom params to
 * the modal rim_inv_collect_sign form built by newPage. closedCallBack shows success and refreshes
 * the list only when that form returns a map holding serialNos.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SignOperateService extends InvoiceOperateService {

    /**
     * type selects signing ("invoice_sign") or unsigning (any other value) and is also the
     * callback id that operate passes to newPage.
     */
    public SignOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 根据操作标识，处理不同的业务
     */
    @Override
    public void operate() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();

        AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            // With nothing selected, the action falls back to every row of the current list
            // instead of stopping.
            selectCollection = ((IListView) listPlugin.getView()).getCurrentListAllRowCollection();
        }
        // 签收的目标状态为1，反签收为0；只处理当前状态与目标状态不同的发票
        String status = "invoice_sign".equals(type) ? "1" : "0";
        // Full invoices are loaded because invoice_type.id, serial_no, original_state,
        // total_amount and org_id are all read below.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        // 校验组织权限
        long[] orgIds = Arrays.stream(invoices).mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            // 处理签收数据，按发票类型汇总
            for (DynamicObject invoice : invoices) {
                String invoiceType = invoice.getString("invoice_type.id");
                String serialNo = invoice.getString("serial_no");
                // An invoice is skipped when it has no serial number or when original_state
                // already equals the target status, so signing an already signed set leaves
                // nothing to send.
                if (StringUtils.isNotEmpty(serialNo) && (!status.equals(invoice.getString("original_state")))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    // Each amount is rounded to two places with HALF_UP before it is added, so
                    // 5.005 becomes 5.01.
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("total_amount")).setScale(2, RoundingMode.HALF_UP);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoice_type.id")).getName());
                    // When the type already has a group, sign is replaced by the stored object,
                    // which already carries invoiceType and invoiceTypeName. The new amount and
                    // count are added to its totals, and its serial list goes after the new
                    // serial. Example: a group with "A,B", count 2 and 10.00, plus invoice C at
                    // 5.01, becomes "C,A,B", 3 and 15.01.
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount")).setScale(2, RoundingMode.HALF_UP);
                        invoiceCount = invoiceCount + sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
            // 按发票类型汇总后的数据放入数组
            Iterator<String> iterator = signJsons.keySet().iterator();
            // Each invoice type's group becomes one element of signArray.
            while (iterator.hasNext()) {
                String invoiceType = iterator.next();
                JSONObject signJson = signJsons.getJSONObject(invoiceType);
                signArray.add(signJson);
            }
            // The same "no invoice to sign" tip is shown when unsigning and no invoice qualifies.
            if (CollectionUtils.isEmpty(signArray)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("无发票可签收!", "SignOperateService_0", "imc-rim-formplugin"), 3000);
                return;
            }

            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("signArray", signArray.toJSONString());
            customParams.put("status", status);
            // status tells the dialog which state to set, and type is passed on as the close
            // callback id.
            FormShowParameter showParameter = newPage("rim_inv_collect_sign", customParams, type);
            // Signing keeps the form's own caption; unsigning replaces it with its own title.
            if (!"invoice_sign".equals(type)) {
                showParameter.setCaption(ResManager.loadKDString("发票反签收", "SignOperateService_1", "imc-rim-formplugin"));
            }

            this.plugin.getView().showForm(showParameter);
        } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
            this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    /**
     * 发票签收弹窗
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置返回参数处理
        if (StringUtils.isNotEmpty(callBackId)) {
            // A close callback is attached only when callBackId is non-empty; otherwise the form
            // opens without one.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    /**
     * 签收弹窗回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Success needs a non-null map with a non-null serialNos value; any other return, null
        // included, ends the callback with no message and no list refresh. Any non-null return
        // value is cast to a Map.
        if (null != callBackData && null != callBackData.get("serialNos")) {
            if ("invoice_sign".equals(type)) {
                this.plugin.getView().showSuccessNotification(ResManager.loadKDString("签收成功。", "SignOperateService_2", "imc-rim-formplugin"), 2000);
            } else {
                this.plugin.getView().showSuccessNotification(ResManager.loadKDString("反签收成功。", "SignOperateService_3", "imc-rim-formplugin"), 2000);
            }
            // 操作后需要刷新下界面
            BillList billlist = this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

}
