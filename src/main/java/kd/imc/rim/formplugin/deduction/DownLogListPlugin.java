/*
 * Handles list actions on invoice download log records ("rim_down_log"). After a list operation
 * succeeds, it resets statuses, starts an invoice download, discards in-progress tasks or retries
 * failed ones; it also opens a batch's downloaded account rows from a link and rewrites
 * invoice-type filters. Download and retry both check the selected rows and group the rows that
 * pass by tax number. They store that group as JSON in the page cache under "deduct_tax_no", with
 * a title under "deduct_title", and only then call operate() on an operate service. Discard
 * instead collects task numbers per tax number and passes them, with per-batch failure texts, to
 * NewEtaxAsyncDeductSelectService.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;

import org.apache.commons.collections.MapUtils;

/**
 * Every selection-based action here reads its rows from the list control keyed "billlistap".
 * closedCallBack reconnects a finished dialog to the operate service of the same action id.
 */
public class DownLogListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(DownLogListPlugin.class);

    /**
     * Re-read on each call, so a configuration change takes effect on the next download. A value
     * of "1" gives the asynchronous title; any other value, null included, gives the manual one.
     */
    private static final String TITLE(){
        String async = RimConfigUtils.getConfig("rim_deduction", "batch_down_invoice_sync");
        if ("1".equals(async)) {
            return ResManager.loadKDString("异步处理同步日志", "DownLogListPlugin_4", "imc-rim-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("手工处理同步日志", "DownLogListPlugin_0", "imc-rim-formplugin", new Object[0]);
    }

    /**
     * Operation keys that afterDoOperation compares to route to discard and retry.
     */
    public static String DISCARD_TASK = "discard_task";
    private static String REAPPLY = "reapply";

    /**
     * Allowed gov_status values that downLoadInvoice keeps; rows with an empty status are kept as
     * well. Built by double-brace initialization, an anonymous HashSet subclass, hence the
     * serialVersionUID.
     */
    protected static final Set<String> ALLOW_DOWN_STATUS = new HashSet<String>(4) {
        private static final long serialVersionUID = -2012333430055776732L;
        {
            add("2");
            add("6");
            add("7");
            add("5");
        }
    };

    /**
     * 重试同步日志
     */
    private void startReapply() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // At most 500 rows per retry; exactly 500 is still accepted.
        if (selectCollection.size() > 500) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单次最多可手工重试任务数量500。", "SelectLogListPlugin_26", "imc-rim-formplugin", new Object[0]),
                    2000);
            return;
        }

        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection = QueryServiceHelper.query(
                "rim_down_log",
                "id,gov_status,tax_no,inout,batch_no",
                new QFilter[]{filter});
        if (!ObjectUtils.isEmpty(initCollection)) {
            StringBuilder message = new StringBuilder();
            List<DynamicObject> successLogList = new ArrayList<>(initCollection.size());
            // Created before the loop because each rejected row records its reason on it through
            // setCacheTip. The reason is keyed by tax number and carries a one-element JSON array
            // holding the row's map, with 0 as the last argument.
            ReapplyDownLoginOperateService service = new ReapplyDownLoginOperateService("down_reapply_login", 0L, this);
            for (DynamicObject dynamicObject : initCollection) {
                String govStatus = dynamicObject.getString("gov_status");
                String taxNo = dynamicObject.getString("tax_no");
                String batchNo = dynamicObject.getString("batch_no");
                String inout = dynamicObject.getString("inout");

                // Checks run in a fixed order and the first failure decides the row's message. A
                // row is kept only if it has a tax number, a gov_status in ALLOW_REAPPLY_TASK, an
                // inout in ALLOW_REAPPLY_INOUT_TYPE, and DeductionConstant.getDkType returns "4"
                // for its tax number.
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString("批次号%1$s，税号不能为空。", "DownLogListPlugin_7", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    // The tip is recorded under the blank tax number itself.
                    service.setCacheTip(taxNo, ResManager.loadKDString("税号为空","DownLogListPlugin_14", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                if (!InvoiceDownHelper.ALLOW_REAPPLY_TASK.contains(govStatus)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持失败类型的数据进行重试", "DownLogListPlugin_10", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持失败类型的数据进行重试","DownLogListPlugin_15", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                if (!InvoiceDownHelper.ALLOW_REAPPLY_INOUT_TYPE.contains(inout)) {
                    String tip = String.format(ResManager.loadKDString("批次“%1$s”支持的下载类型：“进销项全量”、“进项要素”、“数电文件”、“农产品”。","DownLogListPlugin_19", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持“进、销项全量”、“进项要素”、“数电文件”和“农产品”下载。","DownLogListPlugin_18", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                // Looked up once per row, so several rows with the same tax number repeat the
                // lookup.
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!"4".equals(dkType)) {
                    String tip = String.format(ResManager.loadKDString("批次“%1$s”的收票通道非新电子平台，不支持重试操作。","DownLogListPlugin_12", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("收票通道非新电子平台，不支持重试操作。","DownLogListPlugin_16", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                successLogList.add(dynamicObject);
            }
            // When no row passes, the loop-login entries are removed from the page cache and the
            // collected messages are shown against 0 successes out of the selection size. The
            // message text built in the loop is displayed only on this path.
            if (CollectionUtils.isEmpty(successLogList)) {
                DeductionConstant.removeLoopLoginCache(this.getPageCache());
                String title = ResManager.loadKDString("手工重试", "DownLogListPlugin_11", "imc-rim-formplugin", new Object[0]);
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            // Builds the cache shape. For example, rows r1 and r2 with tax A and r3 with tax B
            // become {"A":{"data":[map(r1),map(r2)]},"B":{"data":[map(r3)]}}.
            Map<String, List<DynamicObject>> groupMap = successLogList.stream().filter(s -> !kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
            JSONObject cacheJson = new JSONObject();
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                List<DynamicObject> values = entry.getValue();
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                for (DynamicObject value : values) {
                    list.add(DynamicObjectUtil.dynamicObjectToMap(value));
                }
                JSONObject data = new JSONObject();
                data.put("data", list);
                cacheJson.put(entry.getKey(), data);
            }
            // Both keys must be set before operate() runs. They are overwritten on every retry or
            // download, so the cache holds only the latest request.
            this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            this.getPageCache().put("deduct_title", ResManager.loadKDString("手工重试","DownLogListPlugin_13", "imc-rim-formplugin", new Object[0]));
            // The operation runs under action id "down_reapply_login", the id closedCallBack
            // matches to pass the dialog result back.
            service.operate();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在。", "SelectLogListPlugin_5", "imc-rim-formplugin", new Object[0]),
                    2000);
        }
    }

    /**
     * 作废发票明细下载任务
     */
    private void startDiscardTask() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // Same 500-row limit as retry.
        if (selectCollection.size() > 500) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单次最多可作废任务数量500。", "SelectLogListPlugin_19", "imc-rim-formplugin", new Object[0]),
                    2000);
            return;
        }
        StringBuilder message = new StringBuilder();
        Map<String, List<String>> param = new HashMap<>();

        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection = QueryServiceHelper.query(
                "rim_down_log",
                "id,gov_status,tax_no,inout,taskno,batch_no",
                new QFilter[]{filter});
        if (!ObjectUtils.isEmpty(initCollection)) {
            // Maps batch number to failure text; two failing rows with the same batch number keep
            // only the later text.
            Map<String,String> failMap=new HashMap<>(initCollection.size());
            for (DynamicObject dynamicObject : initCollection) {

                String govStatus = dynamicObject.getString("gov_status");
                String taskNo = dynamicObject.getString("taskno");
                String taxNo = dynamicObject.getString("tax_no");
                String batchNo = dynamicObject.getString("batch_no");
                // Order of checks: task number, tax number, getDkType equal to "4", then
                // gov_status equal to "6". "6" is the value reset_status writes.
                if (StringUtils.isBlank(taskNo)) {
                    String tip = String.format(ResManager.loadKDString("批次号%1$s，任务号不能为空。", "DownLogListPlugin_6", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo,tip);
                    continue;
                }
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString("批次号%1$s，税号不能为空。", "DownLogListPlugin_7", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo,tip);
                    continue;
                }
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!"4".equals(dkType)) {
                    String tip = String.format(ResManager.loadKDString("批次“%1$s”的收票通道非新电子平台，不支持作废操作。", "DownLogListPlugin_8", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo,tip);
                    continue;
                }
                if (!"6".equals(govStatus)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，非处理中的状态不支持作废", "DownLogListPlugin_9", "imc-rim-formplugin"), batchNo);
                    message.append(tip);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo,tip);
                    continue;
                }
                // Collects task numbers per tax number, e.g. (T1, A), (T2, A), (T3, B) gives
                // {A:[T1,T2], B:[T3]}. The put is needed because getOrDefault returns a fresh list
                // that is not yet in the map.
                List<String> batchNoList = param.getOrDefault(taxNo, new ArrayList<>());
                batchNoList.add(taskNo);
                param.put(taxNo, batchNoList);
            }
            // When nothing passes, failMap is cleared and only the message dialog is shown;
            // discardTask is not reached.
            if(MapUtils.isEmpty(param)){
                failMap.clear();
                String title = ResManager.loadKDString("作废任务", "SelectLogListPlugin_12", "imc-rim-formplugin", new Object[0]);
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            discardTask(param, failMap);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在。", "SelectLogListPlugin_5", "imc-rim-formplugin", new Object[0]),
                    2000);
        }
    }

    /**
     * Hands the grouped task numbers and failure texts to
     * NewEtaxAsyncDeductSelectService.discardTask, with this plugin as the view context and the
     * literal "2".
     */
    private void discardTask (Map<String, List<String>> param, Map<String,String> failMap) {
        if (param == null) {
            logger.info("作废任务-参数为空");
            return;
        }
        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
        newEtaxAsyncDeductSelectService.discardTask(param, this, "2", failMap);
    }

    /**
     * Starts a download for selected logs. Unlike retry and discard, it has no 500-row cap and
     * builds no per-row messages; rows with an unsuitable status are dropped silently.
     */
    private void downLoadInvoice(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if(CollectionUtils.isEmpty(selectCollection)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin", new Object[0]),
                    2000);
            return;
        }

        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log", "id,gov_status,tax_no,inout", new QFilter[]{filte});
        Iterator<DynamicObject> iterator = initCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String govStatus = dynamicObject.getString("gov_status");
            // Only a non-empty status outside ALLOW_DOWN_STATUS removes a row. Removal through the
            // iterator edits the queried collection in place.
            if (!kd.bos.orm.util.StringUtils.isEmpty(govStatus) && !ALLOW_DOWN_STATUS.contains(govStatus)) {
                iterator.remove();
            }
        }
        if(CollectionUtils.isEmpty(initCollection)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择同步状态为“数据不全”或“进销项下载处理中”的数据。", "DownLogListPlugin_2", "imc-rim-formplugin", new Object[0]),
                    2000);
            return;
        }
        // Rows without a tax number survive the status filter but are left out here. If every row
        // lacks one, the cache holds "{}" and the service still runs.
        Map<String, List<DynamicObject>> groupMap = initCollection.stream().filter(s->!kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        JSONObject cacheJson = new JSONObject();
        for(Map.Entry<String,List<DynamicObject>> entry : groupMap.entrySet()){
            List<DynamicObject> values = entry.getValue();
            List<Map<String,Object>> list = new ArrayList<>(values.size());
            for(DynamicObject value : values){
                list.add(DynamicObjectUtil.dynamicObjectToMap(value));
            }
            JSONObject data = new JSONObject();
            data.put("data", list);
            cacheJson.put(entry.getKey(), data);
        }

        this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        this.getPageCache().put("deduct_title", TITLE());

        // The factory is keyed by "deduct_login_down_invoice", the same id closedCallBack checks
        // when the dialog closes.
        InvoiceOperateService service =  InvoiceOperateFactory.newInstance("deduct_login_down_invoice", 0L, this);
        service.operate();
    }

    /**
     * Opens the downloaded account rows that share the clicked log's batch number. The same
     * handling applies whatever link column was clicked.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Cancels the default link behaviour so that only the list below is opened.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Only batch_no is loaded because it is the sole key used to find account rows.
        DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_down_log", "batch_no");
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "id", new QFilter[]{batchNoFilter});
        if(CollectionUtils.isEmpty(accountCollection)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("该批次暂无已下载的发票数据。", "DownLogListPlugin_3", "imc-rim-formplugin", new Object[0]),
                    2000);
            return;
        }
        // Collects the ids of the matching account rows, e.g. two rows with ids 11 and 12 give a
        // filter "id in (11, 12)" on the opened list.
        Object[] idList = accountCollection.stream().map(s->s.get("id")).toArray();
        ListShowParameter  showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_down_account_layout");
        // Custom parameter passed to the opened "rim_down_account_layout" list, which opens in a
        // new main tab.
        showParameter.setCustomParam("goupanddown", "1");
        QFilter  filter = new QFilter("id", "in", idList);
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * A new service instance is built from the factory for each callback, using the action id that
     * started the flow. Ids other than these two are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("deduct_login_down_invoice".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service =  InvoiceOperateFactory.newInstance("deduct_login_down_invoice", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
        if ("down_reapply_login".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service =  InvoiceOperateFactory.newInstance("down_reapply_login", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Acts only when the operation result is non-null and successful; failed operations
        // trigger none of these follow-ups.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectCollection = billList.getSelectedRows();
            // Reset loads the selected logs with the fields it writes, updates them and saves them
            // in one call.
            if ("reset_status".equals(operateKey)) {
                QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "id,gov_status,modifytime", qFilter.toArray());
                for (DynamicObject log : logs) {
                	// Sets "6", the status that discard requires, and stamps modifytime with the
                	// current time.
                	log.set("gov_status", "6");
                    log.set("modifytime", new Date());
                }
                SaveServiceHelper.save(logs);
                // Selection is cleared before refresh so the list shows the saved statuses with no
                // stale selection.
                billList.clearSelection();
                billList.refresh();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "DownLogListPlugin_5", "imc-rim-formplugin", new Object[0]),
                        2000);
            } else if ("down".equals(operateKey)) {
                // Each remaining key starts its flow only after the platform operation of the same
                // key has succeeded.
                downLoadInvoice();
            } else if (DISCARD_TASK.equals(operateKey)) {
                startDiscardTask();
            } else if (REAPPLY.equals(operateKey)) {
                startReapply();
            }
            return;
        }
    }

    /**
     * 将发票类型过滤条件改写为 like 条件合并后重新加入
     */
    public void setFilter(SetFilterEvent e){
        // Works on the live filter list: matching invoice-type filters are removed, and one
        // combined filter is appended at the end.
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        QFilter qFilterAwsType = null;
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter != null && "aws_invoice_type".equals(qFilter.getProperty())) {
                // The value is expected to be a String. Commas are stripped before
                // CommonUtils.getMultiValues splits it.
                String value = (String)qFilter.getValue();
                String newValue = value.replace(",", "");
                List<String> multiValues = CommonUtils.getMultiValues(newValue);
                // A like condition is built only when exactly one value results. With zero or
                // several values, nothing is built, but the original filter is still removed
                // below.
                if (!CollectionUtils.isEmpty(multiValues) && multiValues.size() == 1) {
                    if (qFilterAwsType == null) {
                        qFilterAwsType = new QFilter("aws_invoice_type", "like", multiValues.get(0));
                    }else{
                        qFilterAwsType.or(new QFilter("aws_invoice_type", "like", multiValues.get(0)));
                    }
                }
                // Nested conditions of the same filter are merged into the accumulated condition
                // in the order they are visited.
                List<QFilter.QFilterNest> qFilterNestList = qFilter.getNests(true);
                if (!CollectionUtils.isEmpty(qFilterNestList)) {
                    for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                        QFilter filter1 = qFilterNest.getFilter();
                        // Nested invoice-type conditions are ORed in like the top-level one; an
                        // empty nested value contributes nothing.
                        if ("aws_invoice_type".equals(filter1.getProperty())) {
                            String value1 = (String)filter1.getValue();
                            if (!kd.bos.orm.util.StringUtils.isEmpty(value1)) {
                                String newValue1 = value1.replace(",", "");
                                List<String> multiValues1 = CommonUtils.getMultiValues(newValue1);
                                if (!CollectionUtils.isEmpty(multiValues1) && multiValues1.size() == 1) {
                                    if (qFilterAwsType == null) {
                                        qFilterAwsType = new QFilter("aws_invoice_type", "like", multiValues1.get(0));
                                    }else{
                                        qFilterAwsType.or(new QFilter("aws_invoice_type", "like", multiValues1.get(0)));
                                    }
                                }
                            }
                            continue;
                        }
                        // Any other nested condition is ANDed onto everything built so far. For
                        // example, like X, then like Y, then status=S gives ((like X or like Y)
                        // and status=S).
                        qFilterAwsType = qFilterAwsType == null ? filter1 : qFilterAwsType.and(filter1);
                    }
                }
                // The original filter is removed whether or not a replacement was built from it.
                iterator.remove();
            }
        }
        // Adds the combined filter only if something was built. Otherwise the invoice-type filters
        // are simply dropped.
        if(qFilterAwsType != null){
            qFilters.add(qFilterAwsType);
        }
    }
}
