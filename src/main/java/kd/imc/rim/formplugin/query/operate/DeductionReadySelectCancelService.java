/*
 * Cancels pre-selection for the invoices chosen in a list view. It loads the selected rim_invoice
 * records and needs the inherited permission check to approve all of their organizations.
 * buildDesc then validates every invoice, and any failure blocks the whole batch and shows the
 * collected messages as one failed operation result. When all invoices pass, each one is sent on
 * its own to ReadyDeductSelectSerive: readyDeductSelect handles the deduction, undeduction and
 * drawback query types and readyDeductTransport handles the rest. Validation and routing both read
 * the same querytype custom parameter, so they take the same branch.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DeductionReadySelectCancelService extends InvoiceOperateService {

    /**
     * Keeps the operation type for the permission check and the plugin whose view is used; operate
     * casts the plugin to AbstractListPlugin and its view to IListView, so both must be of those
     * kinds.
     */
    public DeductionReadySelectCancelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With nothing selected, the user only gets a tip lasting 2000 ms and no record is loaded.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
        // Loads every field of rim_invoice, since the request payload below needs serial number,
        // amount and tax period as well as the checked flags.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                new QFilter[] {new QFilter("id", "in", invoiceIds)});
        if (invoices == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("查无此票", "DelPersonInvoiceOpenService_1",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        long[] orgIds = Arrays.stream(invoices).mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());

        // The right side tells whether the user may act on all organizations of the selection;
        // when it is false, a non-empty left side is shown as a tip and an empty one ends the
        // operation without any message.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            StringBuilder desc = new StringBuilder();
            // All invoices are checked before any request is sent, so one failing invoice stops
            // the cancellation for the whole selection.
            for (DynamicObject invoice : invoices) {
                buildDesc(desc, invoice);
            }
            if (StringUtils.isNotEmpty(desc)) {
                plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(desc.toString());
                plugin.getView().showOperationResult(operationResult);
            } else {

                // 逐张发票撤销预勾选
                Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
                // Appending an empty string turns a missing querytype into the text "null", which
                // matches none of the three names and so sends every invoice down the transport
                // branch.
                String queryType = customParams.get("querytype") + "";
                ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
                // One batch number is created before the loop and shared by every request of this
                // cancellation.
                String batchNo = UUID.getBatchNo("READY");
                for (DynamicObject main : invoices) {
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
                    // 抵扣，不抵扣，退税 走预勾选接口
                    if ("undeduction".equals(queryType) || "deduction".equals(queryType)
                            || "drawback".equals(queryType)) {
                        // Each invoice becomes a one-element JSON array, so the service is called
                        // once per invoice rather than once for the batch.
                        JSONObject example = new JSONObject();
                        example.put("serial_no", main.getString("serial_no"));
                        example.put("invoice_type", invoiceType);
                        // For the HGJKS and ELECTRIC_SPECIAL invoice types the invoice_code key is
                        // left out; other types carry both code and number.
                        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                            example.put("invoice_code", main.getString("invoice_code"));
                        }
                        example.put("invoice_no", main.getString("invoice_no"));
                        example.put("effective_tax_amount", main.get("effective_tax_amount"));
                        example.put("tax_period", DateUtils.format(main.getDate("tax_period"), "yyyyMM"));
                        example.put("authenticate_flag", "0");
                        JSONArray taxDeductInvoiceArray = new JSONArray();
                        taxDeductInvoiceArray.add(example);
                        selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", main.getDate("tax_period"), batchNo);
                    } else {
                        // 运输,走运输接口
                        List<String> transportDeductSerialNos = Lists.newArrayList();
                        transportDeductSerialNos.add(main.getString("serial_no"));
                        selectSerive.readyDeductTransport(transportDeductSerialNos, "0", main.getDate("tax_period"),
                                batchNo);
                    }
                }
                plugin.getView().showSuccessNotification(ResManager.loadKDString("撤销预勾选成功。", "ReadyDudectSelectPlugin_18",
                        "imc-rim-formplugin", new Object[0]));
                BillList billlist = plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            }
        } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    /**
     * Appends to desc one entry per invoice that cannot be cancelled; valid invoices add nothing,
     * so an empty desc after the loop means every invoice passed.
     */
    private void buildDesc(StringBuilder desc, DynamicObject invoice) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String queryType = customParams.get("querytype") + "";
        String invoiceCode = invoice.getString("invoice_code");
        String invoiceNo = invoice.getString("invoice_no");
        String invoiceInfo;
        // The label is the number alone when the code is empty, else code and number joined by a
        // hyphen; code 1100 and number 0042 give "1100-0042".
        if (StringUtils.isEmpty(invoiceCode)) {
            invoiceInfo = invoiceNo;
        } else {
            invoiceInfo = invoiceCode + "-" + invoiceNo;
        }
        StringBuilder subDescStr = new StringBuilder();

        // 货运发票操作不验证authenticate_flag,验证transport_deduction字段
        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
            String authenticateFlag = invoice.getString("authenticate_flag");
            // Only authenticate_flag "4" passes; any other value, empty or missing included, adds
            // the message.
            if (!"4".equals(authenticateFlag)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
                        "DeductionReadySelectService_1", "imc-rim-formplugin",
                        new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
        } else {
            String transportDeduction = invoice.getString("transport_deduction");
            // On the transport branch only transport_deduction "2" passes, and failures get the
            // same message as above.
            if (!"2".equals(transportDeduction)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
                        "DeductionReadySelectService_1", "imc-rim-formplugin",
                        new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        if (StringUtils.isNotEmpty(subDescStr.toString())) {
            // The entry is the label, a colon and the message, which already ends with
            // ViewUtil.LINE_SEPARATOR, so entries for several invoices stay on separate lines.
            desc.append(invoiceInfo).append(":").append(subDescStr);
        }
    }

}
