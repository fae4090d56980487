/*
 * Runs the deduction-selection and cancellation actions for a list of invoices. operate() loads
 * the selected invoices, checks permissions, validates them and sums their amounts. For
 * deduction_select it opens a modal edit form whose close returns through closedCallBack. Other
 * types ask for confirmation, and confirmCallBack builds cancel parameters. Both routes end in
 * selectInvoice, which splits invoices by buyer tax number. It then either dispatches a background
 * task (after a login check that may go through a dialog) or hands the per-tax-number data to
 * another operate service through the page cache. The shared fields plugin, type and currentOrgId,
 * plus page-cache keys, link the steps across callbacks.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.model.tax.SelectTaskInfo;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.schedule.deduction.SelectInvoiceTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Callbacks depend on type matching the ids used when dialogs were opened: the edit form's close
 * id and the confirm id are both set to type.
 */
public class DeductOperateService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(DeductOperateService.class);

    /**
     * Key in the custom params that tells the edit form which operation started it.
     */
    public static final String OPERATE_TYPE = "operatetype";
    /**
     * Key for the invoice array, used both in the form's custom params and in the param JSON read
     * by selectInvoice.
     */
    public static final String INVOICES = "invoices";

    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Drops any selectResult entry left in the page cache by an earlier run before this one
        // starts.
        plugin.getPageCache().remove("selectResult");
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With no rows selected, a tip shows for 2000 ms and nothing else happens.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_58", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        // The list's querytype decides the action label and deduction purpose later;
        // queryType.toString() further down requires it to be present.
        Object queryType = parentCustomParams.get("querytype");
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Only these columns reach invoiceMap, so the edit form sees exactly this field set for
        // each invoice.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no," +
                "invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount," +
                "authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag," +
                "deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime," +
                "purchase_ticket,agric_handle_status,invoice_risk_level", new QFilter[]{filte});
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // The right side of the pair allows the action for the orgs of every selected invoice;
        // when it is false, the left side holds the message to show.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            int count = invoiceCollection.size();
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            StringBuilder message = new StringBuilder();
            JSONArray invoices = new JSONArray();
            for (DynamicObject object : invoiceCollection) {
                // Problems are appended to message rather than stopping the loop, so every invoice
                // is checked and all errors are reported together below.
                verifySelectParam(type, queryType, message, object);
                totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
                // The deductible tax is the effective tax amount, or the full tax when none is set.
                BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(object.get("effective_tax_amount"));
                // Example: effective 9.50 and total tax 13.00 adds 9.50, while an effective amount
                // of exactly 0 adds 13.00. A zero effective amount therefore falls back just like
                // an unset one.
                totalTaxAmount = totalTaxAmount.add(effectiveTaxAmount.signum() == 0
                        ? BigDecimalUtil.transDecimal(object.get("total_tax_amount")) : effectiveTaxAmount);
                Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
                invoices.add(invoiceMap);
            }
            // totalInfo is only shown in the confirmation dialog of the cancel branch.
            String totalInfo = String.format(ResManager.loadKDString("发票数量：%1$s份，总价税合计：%2$s，总可抵扣税额：%3$s。",
                    "DeductOperateService_59", "imc-rim-formplugin"), count,
                    BigDecimalUtil.decimalFormat(totalAmount), BigDecimalUtil.decimalFormat(totalTaxAmount));
            String deductName = ResManager.loadKDString("抵扣勾选", "DeductOperateService_65", "imc-rim-formplugin");
            // The deduction-purpose checks below run after this one and override it. For example,
            // purpose "3" gives the refund label even for an undeduction query type.
            boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
            if (checkUndeduction) {
                deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin");
            }
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            if ("2".equals(deductionPurpose)) {
                deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin");
            } else if ("3".equals(deductionPurpose)) {
                deductName = ResManager.loadKDString("退税勾选", "DeductOperateService_67", "imc-rim-formplugin");
            }
            String messageText = message.toString();
            if (StringUtils.isNotBlank(messageText)) {
                // If any invoice failed validation, the messages and the invoice count are shown
                // and no form or confirmation opens.
                ViewUtil.showMessage(plugin, deductName, message.toString(), 0, count);
                return;
            }
            // Collects orgs of invoices whose type equals the HGJKS code, whose buyer tax number
            // is empty, whose org is non-zero, and whose org has no tax number configured.
            List<Long> orgList = Lists.newArrayListWithExpectedSize(invoices.size());
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                Long orgId = invoice.getLong("org");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                Long invoiceType = invoice.getLong("invoice_type");
                if (InputInvoiceTypeEnum.HGJKS.getCode().compareTo(invoiceType) == 0 && StringUtils.isEmpty(buyerTaxNo) && orgId != null && orgId != 0) {
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    if (StringUtils.isEmpty(taxNo)) {
                        orgList.add(orgId);
                    }
                }
            }
            if (orgList != null && !orgList.isEmpty()) {
                // Any such org stops the action; their names are joined with "、" into one tip.
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), "bos_org");
                if (loadFromCache != null) {
                    String fomat = ResManager.loadKDString("所选数据关联的核算组织勾选失败：%s未维护税号。", "DeductOperateService_60", "imc-rim-formplugin");
                    String orgInfo = loadFromCache.values().stream().map(v -> v.getLocaleString("name").getLocaleValue()).collect(Collectors.joining("、"));
                    plugin.getView().showTipNotification(String.format(fomat, orgInfo));
                    return;
                }

            }
            // The edit form closes with action id equal to type, which closedCallBack routes to
            // selectInvoice with the form's return data.
            if ("deduction_select".equals(type)) {
                FormShowParameter showParameter = new FormShowParameter();
                // These entries are written into the map taken from the list's show parameter, and
                // that same map is then handed to the new form.
                parentCustomParams.put("deductionPurpose", deductionPurpose);
                parentCustomParams.put("deductName", deductName);
                parentCustomParams.put(INVOICES, invoices);
                parentCustomParams.put(OPERATE_TYPE, type);
                showParameter.setCustomParams(parentCustomParams);
                showParameter.setFormId("rim_deduct_edit");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "DeductOperateService_61", "imc-rim-formplugin"), deductName));
                plugin.getView().showForm(showParameter);
                // The title is cached after showForm is called; the cancel branch caches a
                // different title.
                plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选", "DeductOperateService_62", "imc-rim-formplugin"));
            } else {
                // The confirm uses type as its callback id, and confirmCallBack acts only for
                // deduction_unselect answered with Yes.
                plugin.getPageCache().put("deduct_title", ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin"));
                plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销%s吗？",
                        "DeductOperateService_64", "imc-rim-formplugin"), deductName),
                        totalInfo, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
            }
        } else {
            // Without permission, a tip appears only when a message came back; otherwise the
            // action ends silently.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    private void showTips(String tips) {
    }

    /**
     * Routes three closings: the login-check dialog, the dispatched selection task, and the edit
     * form whose action id equals type.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("tax_login_check".equals(actionId)) {
            // The login dialog's return data is passed on with a null title, so batchSelect takes
            // the title from the first tax-number entry.
            JSONObject cacheJson = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            batchSelect(cacheJson, null);
        } else if ("dispatchSelectTaskCall".equals(actionId)) {
            // The task's result sits as a JSON string under taskinfo.data, with the details in its
            // resultInfo object.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                JSONObject result = JSONObject.parseObject(SerializationUtils.toJsonString(returnData));
                JSONObject taskinfo = result.getJSONObject("taskinfo");
                String data = taskinfo.getString("data");
                if (!StringUtils.isEmpty(data)) {
                    JSONObject resultData = JSONObject.parseObject(data);
                    JSONObject resultInfo = resultData.getJSONObject("resultInfo");
                    String taskType = resultInfo.getString("taskType");
                    String title = resultInfo.getString("deductName");
                    String taskTitle = String.format(ResManager.loadKDString("提交%1$s", "DeductOperateService_202", "imc-rim-formplugin"), title);
                    // Task type "1" is a submission. When batch numbers came back, a follow-up
                    // task of type "2" is dispatched with them under the same callback id.
                    if ("1".equals(taskType)) {
                        String batchNoStr = resultInfo.getString("batchNolist");
                        if (StringUtils.isNotBlank(batchNoStr)) {
                            JSONObject param = new JSONObject();
                            param.put("batchNolist", batchNoStr);
                            SelectTaskInfo selectTaskInfo = new SelectTaskInfo(title, "dispatchSelectTaskCall", "kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick", "2", param.toJSONString());
                            SelectInvoiceTask.dispatchJobTask(plugin, selectTaskInfo);
                        }
                    } else if ("2".equals(taskType)) {
                        // For task type "2" the title changes from submit to query; the result is
                        // shown for every task type.
                        taskTitle = String.format(ResManager.loadKDString("查询%1$s结果", "DeductOperateService_81", "imc-rim-formplugin"), title);
                    }
                    DeductionUtils.showResult(plugin, resultInfo, taskTitle);
                }
            }
        } else {
            // The edit form's return data is cast straight to JSONObject and must carry the
            // invoices and deductName keys that selectInvoice reads.
            if (StringUtils.equals(type, actionId)) {
                JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    selectInvoice(returnData, Boolean.TRUE, this::showResult);
                }
            }
        }
    }


    /**
     * The title argument is ignored; this only fits the Consumer<String> shape that selectInvoice
     * expects.
     */
    private void showResult(String title) {
        DeductionUtils.showResultSelect(plugin);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deduction_unselect".equals(callBackId) && MessageBoxResult.Yes.equals(
                messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // Selected rows are read again at confirm time, so the rows used here are the current
            // selection, not necessarily the ones checked in operate.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no," +
                    "invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount," +
                    "authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag," +
                    "deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime," +
                    "purchase_ticket,agric_handle_status,invoice_risk_level", new QFilter[]{filte});
            Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            // invoicetype must be present and numeric, because String.valueOf(null) gives "null"
            // and Long.valueOf then throws NumberFormatException.
            Long invoiceType = Long.valueOf(String.valueOf(invoicetype));
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, type, invoiceType);
            JSONArray invoices = new JSONArray();
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            // Each invoice is built by createSelectJson, whose keys must include buyerTaxNo and
            // orgId for the grouping in selectInvoice.
            param.put("cancelSelectType", "1");
            for (DynamicObject object : invoiceCollection) {
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            }
            param.put("invoices", invoices);
            // This fixed cancel label becomes the task title in selectInvoice.
            param.put("deductName", ResManager.loadKDString("撤销勾选", "DeductOperateService_63",
                    "imc-rim-formplugin"));
            selectInvoice(param, Boolean.TRUE, this::showResult);
        }

    }


    /**
     * param must hold an invoices array and a deductName. The array is removed from param so each
     * per-tax-number copy carries only its own group.
     */
    public void selectInvoice(JSONObject param, Boolean showTip, Consumer<String> consumer) {
        JSONArray invoices = param.getJSONArray(INVOICES);
        String title = param.getString("deductName");
        param.remove(INVOICES);
        // The JSON round trip gives fresh objects, so the defaulting and orgId removal below do
        // not change the original array entries.
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // A null buyerTaxNo becomes "" because Collectors.groupingBy rejects null keys. Example:
        // tax numbers A, null, A give groups "A" (2 invoices) and "" (1 invoice).
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream().map(t -> {
            if (null == t.get("buyerTaxNo")) {
                t.put("buyerTaxNo", "");
            }
            return t;
        }).collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        if (MapUtils.isEmpty(invoiceGroupMap)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票的税号信息为不能为空。", "DeductOperateService_70",
                    "imc-rim-formplugin"));
        }
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // One taskNo is shared by every tax-number group of this call.
        String taskNo = UUID.randomUUID();
        //按税号加入任务参数
        JSONObject cacheJson = new JSONObject();
        RimConfigUtils.getConfig("open_select_syn");
        // The login service is used here only to record tips for groups that have no tax number.
        DeductionLoginOperateService deductionLoginOperateService = new DeductionLoginOperateService("deduct_login_select", currentOrgId, plugin);
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            JSONObject paramJson = new JSONObject();
            paramJson.putAll(param);
            Long orgId = null;
            String taxNo = entry.getKey();
            paramJson.put("taxNo", taxNo);
            paramJson.put("taskNo", taskNo);
            List<JSONObject> invoiceList = entry.getValue();
            for (JSONObject invoice : invoiceList) {
                // The group's orgId is the first non-empty one found, and orgId is removed from
                // every invoice so it appears only at group level.
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put(INVOICES, invoiceList);
            //为空，添加到缓存显示
            if (StringUtils.isBlank(taxNo)) {
                deductionLoginOperateService.setCacheTip(taxNo, JSONArray.parseArray(JSON.toJSONString(invoiceList)), ErrorType.TAXNO_NULL.getName());
                continue;
            }
            // The channel type is only logged here.
            String dkType = DeductionConstant.getDkType(taxNo);
            logger.info("{}收票通道:{}", taxNo, dkType);
            paramJson.put("pageSelect", "1");
            cacheJson.put(taxNo, paramJson);
        }
        // When every group lacked a tax number, only the result view is shown.
        if (ObjectUtils.isEmpty(cacheJson)) {
            DeductionUtils.showResultSelect(plugin);
            return;
        }
        String enableBigTask = RimConfigUtils.getConfig("rim_deduction", "enable_big_task");
        // Any setting other than "0", including a missing one, takes the background-task route.
        if (!"0".equals(enableBigTask)) {
            Set<String> taxNos = cacheJson.keySet();
            // If the login check succeeds, the task is dispatched at once. Otherwise
            // rim_check_login opens, and its tax_login_check close brings the data back to
            // closedCallBack and then batchSelect.
            boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
            if (loginStatus) {
                batchSelect(cacheJson, title);
            } else {
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(plugin, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }

        // The non-task route passes the per-tax-number data through the deduct_tax_no page-cache
        // key to the service built by the factory. batchNolist is cleared first so earlier batch
        // numbers are not reused.
        plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin, consumer);

        plugin.getPageCache().remove("batchNolist");
        service.operate();
    }

    /**
     * Dispatches one task of type "1" carrying the whole cacheJson, and its result returns through
     * the dispatchSelectTaskCall callback. An empty or null cacheJson does nothing.
     */
    private void batchSelect(JSONObject cacheJson, String title) {
        if (ObjectUtils.isEmpty(cacheJson)) {
            return;
        }
        // Without a title, the deductName of the first key's entry is used. For example, with keys
        // T1 and T2, T1's entry supplies the title.
        if (StringUtils.isEmpty(title)) {
            List<String> strings = new ArrayList<>(cacheJson.keySet());
            title = cacheJson.getJSONObject(strings.get(0)).getString("deductName");
        }
        SelectTaskInfo selectTaskInfo = new SelectTaskInfo(title, "dispatchSelectTaskCall",
                "kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick", "1", cacheJson.toJSONString());
        SelectInvoiceTask.dispatchJobTask(plugin, selectTaskInfo);
    }

    /**
     * Builds one line per invoice from its grouped code and number plus failMsg, each ending with
     * LINE_SEPARATOR; an empty list yields an empty string.
     */
    private String getFailMsg(List<JSONObject> invoiceList, String failMsg) {
        StringBuilder message = new StringBuilder();
        for (JSONObject invoice : invoiceList) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductOperateService_71", "imc-rim-formplugin"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), failMsg)).append(ViewUtil.LINE_SEPARATOR);
        }
        return message.toString();
    }

}
