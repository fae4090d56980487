/*
 * Backs the list page of selection log records (rim_select_log), where four toolbar operations
 * reach afterDoOperation and are sent to fetching asynchronous results, resetting status,
 * discarding tasks or manual retry. Each action reads the selected rows, queries the logs, checks
 * them and groups the rows that pass by tax number. Fetch and retry write that grouping as JSON
 * under the page cache key deduct_tax_no, with a title under deduct_title, before an operate
 * service runs. closedCallBack hands dialog results back to a service by action id, a batch-number
 * hyperlink opens the linked account records, and afterBindData can start a fetch once when the
 * page opens.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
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
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 勾选日志列表插件
 */
public class SelectLogListPlugin extends LicenseListPlugin {
    /**
     * Only discardTask writes to this logger.
     */
    private static Log logger = LogFactory.getLog(SelectLogListPlugin.class);
    /**
     * Operation key for discarding tasks, matched against the operate key in afterDoOperation.
     */
    public static String DISCARD_TASK = "discard_task";
    private static String REAPPLY = "reapply";
    /**
     * select_type values whose in-progress batches may be discarded; startAbandonTask rejects any
     * other type before calling the service.
     */
    private static Set<String> allow_abandon = Sets.newHashSet("2", "7", "8");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 获勾选结果
     */
    public void getSelectResult() {

        // Acts only on the selected logs whose handle_status is "3" or "2", which the tip below
        // calls in progress or failed. Selected rows with other statuses are dropped silently by
        // the query filter.
        BillList billList = this.getControl("billlistap");
        // 选中行
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // Nothing selected means no query is run; the tip stays for 2000 ms.
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        List<String> status = Lists.newArrayList();
        status.add("3");
        status.add("2");
        QFilter handleStatusFilter = new QFilter("handle_status", "in", status);
        // Only tax_no, id and select_type are read, so these three fields are all that each cached
        // row map holds.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "tax_no,id, select_type", new QFilter[]{idFilter, handleStatusFilter});
        if (!ObjectUtils.isEmpty(logs)) {
            // 根据tax_no分组
            JSONObject cacheJson = new JSONObject();
            // Rows with an empty tax_no are left out of the grouping, so they are never sent for a
            // result. For example, two logs with tax number A and one with B give
            // {"A":{"data":[m1,m2]},"B":{"data":[m3]}}.
            Map<String, List<DynamicObject>> groupMap = logs.stream().filter(s -> !StringUtils.isEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                List<DynamicObject> values = entry.getValue();
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                values.forEach(value -> list.add(DynamicObjectUtil.dynamicObjectToMap(value)));
                JSONObject data = new JSONObject();
                data.put("data", list);
                cacheJson.put(entry.getKey(), data);
            }
            // Both cache entries must be written before operate() runs, because the service is
            // built with only the action key, 0L and this plugin.
            getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            getPageCache().put("deduct_title", ResManager.loadKDString("获取异步请求结果", "SelectLogListPlugin_1", "imc-rim-formplugin", new Object[0]));
            // The same action key is used in closedCallBack, which builds a new service to handle
            // the dialog that this one opens.
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_get_async_result", 0L, this);
            service.operate();
        } else {
            // Reached when no selected row is in status "3" or "2", or none of the selected rows
            // exists any more.
            getView().showTipNotification(ResManager.loadKDString("请选择状态为“处理中”或“失败”的数据。", "SelectLogListPlugin_2", "imc-rim-formplugin", new Object[0]), 2000);
        }

    }

    /**
     * Replaces the default hyperlink behaviour: from the clicked log's batch_no it finds the
     * matching rim_select_account rows and opens them as a list in a new main tab.
     */
    @SuppressWarnings("deprecation")
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the event stops the platform's own hyperlink handling, so only the custom tab
        // below opens.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_select_log", "batch_no");
        // Accounts are linked to a log only through an equal batch_no.
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_select_account", "id", new QFilter[]{batchNoFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            getView().showTipNotification(ResManager.loadKDString("该批次无关联台账数据。", "SelectLogListPlugin_3", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // The account ids become an "in" filter, so the opened list shows exactly the accounts
        // found here.
        List<Object> idList = accountCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_select_account_layout");
        QFilter filter = new QFilter("id", "in", idList);
        listFilterParameter.setFilter(filter);
        showParameter.setCustomParam("goupanddown", "1");
        showParameter.setListFilterParameter(listFilterParameter);
        // Each click opens a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    /**
     * Each recognised action id gets a fresh service built with the same key the operation used.
     * Callbacks with any other action id are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("deduct_login_get_async_result".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_get_async_result", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
        // 勾选/入账手工重试完重试重新验证登录后续操作
        if ("select_reapply_login".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("select_reapply_login", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * 作废任务
     */
    public void startAbandonTask() {
        // Validates each selected log, groups the passing batch numbers by tax number and sends
        // them to be discarded. Rows that fail are described in one combined message.
        BillList billList = this.getControl("billlistap");
        // 选中行
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // More than 500 selected rows are refused before any query runs.
        if (selectCollection.size() > 500) {
            getView().showTipNotification(ResManager.loadKDString("单次最多可作废任务数量500。", "SelectLogListPlugin_19", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        StringBuilder message = new StringBuilder();
        // Logs are queried without a status filter, because each status is checked in the loop
        // below and given its own message.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "id, batch_no, tax_no, handle_status, select_type", new QFilter[]{idFilter});
        if (!ObjectUtils.isEmpty(logs)) {
            // 根据税号分组
            Map<String, List<String>> param = new HashMap<>();
            // Maps each failing batch number to its tip; this map is handed to the discard service
            // with the passing batches.
            Map<String, String> failMap = new HashMap<>(logs.size());
            // The checks run in a fixed order and the first one that fails decides the row's tip.
            // Each failing row adds one line to message and skips the rest.
            for (DynamicObject log : logs) {
                String taxNo = log.getString("tax_no");
                String batchNo = log.getString("batch_no");
                String handleStatus = log.getString("handle_status");
                String selectType = log.getString("select_type");
                if (StringUtils.isBlank(batchNo)) {
                    String tip = ResManager.loadKDString("批次号为空", "SelectLogListPlugin_9", "imc-rim-formplugin", new Object[0]);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号为空", "SelectLogListPlugin_7", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // Only tax numbers whose channel type is "4" can be discarded; the tip names this
                // channel as the new electronic platform.
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!"4".equals(dkType)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号对应的收票通道非新电子平台，暂不支持作废操作", "SelectLogListPlugin_8", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // Only status "3", called in progress by the tip, may be discarded.
                if (!"3".equals(handleStatus)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，非处理中的状态不支持作废", "SelectLogListPlugin_10", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                if (!allow_abandon.contains(selectType)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持异步勾选、入账、农产品处理业务进行作废操作。", "SelectLogListPlugin_11", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }

                // Gathers the batch numbers under their tax number. For example, batches B1 and B2
                // under tax T give {T:[B1,B2]}, so each tax number maps to a single list.
                List<String> batchNoList = param.getOrDefault(taxNo, new ArrayList<>());
                batchNoList.add(batchNo);
                param.put(taxNo, batchNoList);
            }
            //全部校验不通过不进行接口请求
            if (MapUtils.isEmpty(param)) {
                // 直接展示已收集的校验信息
                failMap.clear();
                // Every row failed, so the discard service is not called and only the gathered
                // messages are shown.
                String title = ResManager.loadKDString("作废任务", "SelectLogListPlugin_12", "imc-rim-formplugin", new Object[0]);
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            // 调用接口进行作废
            discardTask(param, failMap);
        } else {
            // Reached when none of the selected ids exists in rim_select_log.
            getView().showTipNotification(ResManager.loadKDString("所选数据在数据库里不存在。", "SelectLogListPlugin_5", "imc-rim-formplugin", new Object[0]), 2000);
        }

    }

    /**
     * 作废任务
     *
     * @param param   税号与批次号列表
     * @param failMap 校验失败的批次号与提示
     */
    private void discardTask(Map<String, List<String>> param, Map<String, String> failMap) {
        // Logs and returns when no map is supplied.
        if (param == null) {
            logger.info("作废任务-参数为空");
            return;
        }

        // A new service instance is created for each call. It receives the grouped batches, this
        // plugin, the literal "1" and the failures gathered during validation.
        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
        newEtaxAsyncDeductSelectService.discardTask(param, this, "1", failMap);

    }

    /**
     * 开启勾选/入账手工重试
     */
    private void startReapply() {
        // Checks the selected logs for manual retry, records a tip for each rejected row on the
        // retry service, caches the accepted rows by tax number and then runs that same service.
        BillList billList = this.getControl("billlistap");
        // 选中行
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // The retry limit is also 500 selected rows, checked before any query.
        if (selectCollection.size() > 500) {
            getView().showTipNotification(ResManager.loadKDString("单次最多可手工重试任务数量500。", "SelectLogListPlugin_26", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection selectLogCollection = QueryServiceHelper.query("rim_select_log", "id,batch_no,tax_no,select_type,operate_type,handle_status,fail_num,bill_type, org", new QFilter[]{filter});
        if (!ObjectUtils.isEmpty(selectLogCollection)) {
            StringBuilder message = new StringBuilder();
            List<DynamicObject> successLogList = new ArrayList<>(selectLogCollection.size());
            // Created before the loop so that setCacheTip calls for rejected rows build up on the
            // same instance whose operate() runs at the end.
            ReapplySelectLoginOperateService service = new ReapplySelectLoginOperateService("select_reapply_login", 0L, this);

            for (DynamicObject dynamicObject : selectLogCollection) {
                String taxNo = dynamicObject.getString("tax_no");
                String batchNo = dynamicObject.getString("batch_no");
                String handleStatus = dynamicObject.getString("handle_status");
                String selectType = dynamicObject.getString("select_type");
                // fail_num is read as an int and tested for a value above zero below.
                int failNum = dynamicObject.getInt("fail_num");

                // Each rejection below follows the same pattern: a line is added to message, and
                // the row as a map is cached with its tax number and tip on the service with count
                // 0.
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString("批次号%1$s，税号不能为空。", "DownLogListPlugin_7", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    // 缓存错误信息到service中
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("税号为空", "DownLogListPlugin_14", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }

                // Only status "2", called failed by the tip, can be retried.
                if (!"2".equals(handleStatus)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持失败类型的数据进行重试", "DownLogListPlugin_10", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    // 缓存错误信息到service中
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持失败类型的数据进行重试", "DownLogListPlugin_15", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                // 重试需要加上只支持勾选、入账
                if (!InvoiceDownHelper.ALLOW_REAPPLY_SELECT_TYPE.contains(selectType)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持“勾选”、“入账”业务进行手工重试。", "SelectLogListPlugin_27", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    // 缓存错误信息到service中
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("仅支持“勾选”和“入账”业务进行手工重试。", "SelectLogListPlugin_28", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                // A failed batch with zero or negative failures is refused, since the tip allows
                // only tasks with fail_num above zero.
                if (failNum <= 0) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，只支持失败份数>0的任务进行手工重试", "SelectLogListPlugin_29", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    // 缓存错误信息到service中
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("只支持失败份数>0的任务进行手工重试", "SelectLogListPlugin_30", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                String dkType = DeductionConstant.getDkType(taxNo);
                //只要乐企和新税务电子平台
                if (!"4".equals(dkType) && !"5".equals(dkType)) {
                    String tip = String.format(ResManager.loadKDString("批次号：%1$s，收票通道只有乐企和新电子税务平台支持重试操作。", "SelectLogListPlugin_31", "imc-rim-formplugin", new Object[0]), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    // 缓存错误信息到service中
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("收票通道只有乐企和新电子税务平台支持重试操作。", "SelectLogListPlugin_32", "imc-rim-formplugin", new Object[0]), jsonArray, 0);
                    continue;
                }
                // Only rows that pass all five checks are retried.
                successLogList.add(dynamicObject);
            }
            if (CollectionUtils.isEmpty(successLogList)) {
                // With nothing to retry, the loop-login entries handled by removeLoopLoginCache
                // are cleared from the page cache before the messages are shown and the method
                // returns.
                DeductionConstant.removeLoopLoginCache(getPageCache());
                String title = ResManager.loadKDString("手工重试", "DownLogListPlugin_11", "imc-rim-formplugin", new Object[0]);
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            // 按税号分组后发起重试
            Map<String, List<DynamicObject>> groupMap = successLogList.stream().filter(s -> !kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
            // Builds the same deduct_tax_no JSON shape as getSelectResult, one {"data":[row maps]}
            // per tax number, but with the wider field list queried above.
            JSONObject cacheJson = new JSONObject();
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                List<DynamicObject> values = entry.getValue();
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                values.forEach(value -> list.add(DynamicObjectUtil.dynamicObjectToMap(value)));
                JSONObject data = new JSONObject();
                data.put("data", list);
                cacheJson.put(entry.getKey(), data);
            }
            getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            getPageCache().put("deduct_title", ResManager.loadKDString("手工重试", "DownLogListPlugin_13", "imc-rim-formplugin", new Object[0]));
            // The service runs with the cached tax groups and any rejection tips set earlier. Its
            // closed dialog comes back through closedCallBack under select_reapply_login.
            service.operate();

        } else {
            getView().showTipNotification(ResManager.loadKDString("所选数据在数据库里不存在。", "SelectLogListPlugin_5", "imc-rim-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * Runs after a toolbar operation and sends it to the matching handler by operate key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A failed operation result stops all handling, while a missing result is treated as
        // success.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // Operate keys other than these four do nothing here.
        if ("get_select_result".equals(operateKey)) {
            this.getSelectResult();
        } else if ("reset_status".equals(operateKey)) {
            this.resetStatus();
        } else if (DISCARD_TASK.equals(operateKey)) {
            this.startAbandonTask();
        } else if (REAPPLY.equals(operateKey)) {
            this.startReapply();
        }
    }

    /**
     * Sets every selected log back to status "3", which the plugin treats as in progress, and
     * stamps the update time, whatever its current status.
     */
    @SuppressWarnings("deprecation")
    private void resetStatus() {

        BillList billList = this.getControl("billlistap");
        // 选中行
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // The logs are loaded as full business objects rather than queried, because they are
        // changed and saved below.
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log", "id,handle_status,update_time", new QFilter[]{idFilter});
        if (!ObjectUtils.isEmpty(logs)) {
            for (DynamicObject log : logs) {
                //任务设置为处理中
                log.set("handle_status", "3");
                // Every log in the batch gets its own current time.
                log.set("update_time", new Date());
            }

            // All changed logs are saved in one call.
            SaveServiceHelper.save(logs);

            getView().showSuccessNotification(ResManager.loadKDString("重置状态操作成功。", "SelectLogListPlugin_4", "imc-rim-formplugin", new Object[0]), 2000);
            // Selection is cleared before the refresh, so the rows just reset are not still
            // selected afterwards.
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Runs after each data binding of the list. When the page was opened with
     * rim_latest_task_status set to "1", it triggers the fetch-result toolbar item once.
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String flag = getPageCache().get("flag");

        // The page-cache flag stops the automatic click from running more than once on the same
        // page.
        if (Boolean.TRUE.toString().equals(flag)) {
            return;
        }

        if (customParams != null && "1".equals(customParams.get("rim_latest_task_status"))) {
            // The toolbar click listener is registered here, only when this auto-start applies.
            Toolbar bar = getView().getControl("toolbarap");
            bar.addItemClickListener(this);
            this.addItemClickListeners("toolbarap");

            // The flag is set before the click, so any later binding on this page returns early.
            getPageCache().put("flag", Boolean.TRUE.toString());
            // Simulates a click on the get_select_result item.
            bar.itemClick("get_select_result", "get_select_result");
        }

    }
}
