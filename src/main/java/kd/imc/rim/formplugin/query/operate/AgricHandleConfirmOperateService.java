/*
 * Runs the agricultural-product upload confirmation for invoices selected in a list view. operate
 * loads the selected rim_invoice rows and passes their org ids to checkMustAllPermission. It then
 * rejects the whole selection if any invoice has a blocked handle status or authenticate flag;
 * otherwise it opens the modal form rim_agric_handle_edit with the invoices. When that form
 * closes, closedCallBack hands its return data to handle. handle groups the invoices by buyer tax
 * number plus prehandle type, submits each group through a service chosen from the tax number,
 * reports the totals and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 农产品上传确认
 */
public class AgricHandleConfirmOperateService extends InvoiceOperateService {

    /**
     * The type stored here also serves as the action id of the edit form's close callback, so
     * closedCallBack only reacts to the form this service opened.
     */
    public AgricHandleConfirmOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // operate assumes the plugin is a list plugin whose view is an IListView; any other plugin
        // fails this cast with a ClassCastException.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With nothing selected, a two-second tip is shown and no query or permission check runs.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "AgricHandleConfirmOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // querytype is read from the list's custom params here and put back under the same key
        // when the child form's params are built.
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = parentCustomParams.get("querytype");
        // The query returns only the selected rows, so invoiceCollection has at most one entry per
        // selected primary key.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query(
                "rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level",
                new QFilter[]{filte});
        // Each loaded invoice contributes one org id, and duplicates are kept, so three invoices
        // of the same org give a list of three equal ids.
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> DynamicObjectUtil.getDynamicObjectLongValue(m.get("org"))).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, collect);
        // The right side of the pair says whether the action is permitted; when it is false, the
        // left side's message is shown only if it is non-empty, so a denial with an empty message
        // ends silently.
        if (permissionPair.getRight()) {
            StringBuilder message = new StringBuilder();
            JSONArray invoices = new JSONArray();
            String msg;
            // Both checks run for every invoice, so an invoice that fails both adds two lines.
            // Invoices are collected either way, but the list is only used when no line was added.
            for (DynamicObject object : invoiceCollection) {
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                String agricHandleStatus = object.getString("agric_handle_status");
                // Handle status "2" or "3" is rejected; per the message these are "processing" and
                // "no handling needed".
                if ("3".equals(agricHandleStatus) || "2".equals(agricHandleStatus)) {
                    msg = String.format(ResManager.loadKDString("发票“%1$s”农产品处理状态为“无需处理”或“处理中”，请选择“未处理”或“已处理”状态的发票。", "AgricHandleConfirmOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                String authenticateFlag = object.getString("authenticate_flag");
                // Authenticate flags 1, 2, 3 and 5 are rejected. Any other value, such as 0 or 4,
                // lets the invoice through.
                if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag) || "5".equals(authenticateFlag)) {
                    msg = String.format(ResManager.loadKDString("发票“%1$s”勾选状态为“已勾选认证”或“处理中”，请选择“未勾选”状态的发票。", "AgricHandleConfirmOperateService_11", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
                invoices.add(invoiceMap);
            }
            String title = ResManager.loadKDString("农产品上传确认", "AgricHandleConfirmOperateService_3", "imc-rim-formplugin", new Object[0]);
            String strMsg = message.toString();
            if (StringUtils.isNotBlank(strMsg)) {
                // A single failing invoice refuses the whole selection: the message is shown and
                // the edit form is never opened.
                ViewUtil.showMessage(this.plugin, title, strMsg, 0, invoiceCollection.size());
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                parentCustomParams.put("deductName", title);
                parentCustomParams.put("invoices", invoices);
                parentCustomParams.put("operatetype", this.type);
                parentCustomParams.put("querytype", queryType);
                showParameter.setCustomParams(parentCustomParams);
                showParameter.setFormId("rim_agric_handle_edit");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback carries this.type as its action id, which closedCallBack compares
                // before handling the returned data.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "AgricHandleConfirmOperateService_4", "imc-rim-formplugin", new Object[0]), title));
                plugin.getView().showForm(showParameter);
            }
        } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Other close events reaching this plugin are ignored. The return data must be a
        // JSONObject or the cast throws.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(this.type, actionId)) {
            JSONObject paramJson = (JSONObject) closedCallBackEvent.getReturnData();
            this.handle(paramJson);
        }
    }

    private void handle(JSONObject paramJson) {
        // A null return, such as the form being closed without returning data, does nothing at
        // all, not even a refresh.
        if (paramJson != null) {
            if (StringUtils.isBlank(paramJson)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("参数错误", "AgricHandleConfirmOperateService_5", "imc-rim-formplugin", new Object[0]));
                return;
            }

            JSONArray invoices = paramJson.getJSONArray("invoices");
            if (CollectionUtils.isEmpty(invoices)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("农产品处理数据不能为空。", "AgricHandleConfirmOperateService_6", "imc-rim-formplugin", new Object[0]));
                return;
            }

            // A missing taskNo is filled with a random UUID once. Because paramJson is reused,
            // every group submitted below shares that task number.
            if (StringUtils.isEmpty(paramJson.getString("taskNo"))) {
                paramJson.put("taskNo", UUID.randomUUID());
            }

            paramJson.put("notDateSplit", "1");

            // Re-parsing the array gives new objects, so the keys removed from them below leave
            // the original invoices array unchanged; that array is still used for the total count.
            List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
            // 按购方税号和预处理类型分组
            Map<String, List<JSONObject>> invoiceGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("buyerTaxNo"))).collect(Collectors.groupingBy(s -> {
                // Keys join the two strings, so tax number "A" with type "1" gives "A1", and a
                // missing type gives "Anull". Invoices without buyerTaxNo are dropped by the
                // filter before grouping.
                String key = s.getString("buyerTaxNo");
                key += s.getString("agricPrehandleType");
                return key;
            }));
            // An empty map means no invoice had a buyer tax number.
            if (ObjectUtils.isEmpty(invoiceGroupMap)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("农产品处理数据缺少购方税号。", "AgricHandleConfirmOperateService_7", "imc-rim-formplugin", new Object[0]));
                return;
            }

            int successNum = 0, failNum = 0;
            StringBuilder message = new StringBuilder();
            Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
            for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
                // orgId is reset for each group so one group's org never carries into the next.
                Long orgId = null;
                List<JSONObject> invoiceList = entry.getValue();
                // Every invoice in a group has the same tax number because it is part of the key,
                // so the first one speaks for all.
                String taxNo = invoiceList.get(0).getString("buyerTaxNo");
                // Small-scale taxpayers are never submitted; every invoice of the group counts as
                // failed and gets its own line.
                if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                    failNum += invoiceList.size();
                    for (JSONObject invoice : invoiceList) {
                        message.append(String.format(ResManager.loadKDString("发票“%1$s”企业性质为小规模纳税人，不支持农产品处理，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。", "AgricHandleConfirmOperateService_12", "imc-rim-formplugin", new Object[0]),
                                CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"))))
                                .append(ViewUtil.LINE_SEPARATOR);
                    }
                } else {
                    // paramJson is shared across groups; taxNo, deductibleMode, orgId and invoices
                    // are overwritten on each pass, so the service only sees the current group's
                    // values.
                    paramJson.put("taxNo", taxNo);
                    paramJson.put("deductibleMode", invoiceList.get(0).getString("agricPrehandleType"));
                    for (JSONObject invoice : invoiceList) {
                        invoice.remove("buyerTaxNo");
                        // The first non-empty orgId in the group is sent for the whole group, and
                        // orgId and buyerTaxNo are removed from each invoice before submission.
                        if (ObjectUtils.isEmpty(orgId)) {
                            orgId = invoice.getLong("orgId");
                        }
                        invoice.remove("orgId");
                    }
                    paramJson.put("orgId", orgId);
                    paramJson.put("invoices", invoiceList);

                    // The service implementation depends on a type derived from the tax number.
                    // When no implementation exists, the whole group fails with an unsupported
                    // message and the loop moves on.
                    String dktype = DeductionConstant.getDkType(taxNo);
                    AgricInvoiceHandleService service = DeductServiceFactory.newInstanceForAgricInvoiceHandle(dktype);
                    if (service == null) {
                        failNum += invoiceList.size();
                        for (JSONObject invoice : invoiceList) {
                            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "AgricHandleConfirmOperateService_8", "imc-rim-formplugin", new Object[0]),
                                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), ErrorType.AGRIC_HANDLE_NONSUPPORT.getName()))
                                    .append(ViewUtil.LINE_SEPARATOR);
                        }
                        continue;
                    }
                    // The service returns its own counts and message text, which are added to the
                    // running totals.
                    JSONObject selectRtn = service.batchSelectInvoices(paramJson);
                    successNum += selectRtn.getInteger("successNum");
                    failNum += selectRtn.getInteger("failNum");
                    message.append(selectRtn.get("message"));
                }
            }

            // The failed count shown is the total minus successNum. So with 5 invoices, one
            // lacking a tax number and 3 submitted successfully, the message reads 5 total, 3
            // succeeded, 2 failed, and the dropped invoice counts as failed.
            if (StringUtils.isNotBlank(message.toString())) {
                plugin.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条，农产品上传确认提交成功%2$s条，请前往“进项抵扣-税局用票操作日志列表”查看状态，或稍后刷新该页面查看结果。提交失败%3$s条", "AgricHandleConfirmOperateService_10", "imc-rim-formplugin", new Object[0]),
                                invoices.size(), successNum, invoices.size() - successNum),
                        message.toString(), MessageTypes.Default);
            } else {
                // The success notice appears only when no group and no service returned any
                // message text.
                plugin.getView().showSuccessNotification(ResManager.loadKDString("“农产品上传确认”提交成功，请前往“进项抵扣-税局用票操作日志列表”查看状态，或稍后刷新该页面查看结果。", "AgricHandleConfirmOperateService_9", "imc-rim-formplugin", new Object[0]));
            }
            // The selection is cleared and the list reloaded after every submission, whether it
            // succeeded or failed.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
