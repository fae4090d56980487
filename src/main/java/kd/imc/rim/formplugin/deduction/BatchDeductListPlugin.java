/*
 * Drives batch deduction from a list of batch-deduct records. When the batch_deduct operation
 * runs, the selected rows' taxpayer data is loaded and keyed by tax number, and the login state of
 * all those tax numbers is checked in one call. If the check passes, deduction starts at once.
 * Otherwise a login dialog opens, and closedCallBack resumes with the data the dialog returns.
 * Each run writes or reuses one operate-type 9 log per tax number and hands the log ids to a
 * background task. A page-cache counter under RESULT_SUM feeds the badge on the view_result
 * button.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

public class BatchDeductListPlugin extends AbstractListPlugin {
    /**
     * Not used by any code in this class.
     */
    private static Log LOGGER = LogFactory.getLog(BatchDeductListPlugin.class);


    /**
     * Page-cache key holding the running badge total as a decimal string.
     */
    private static final String RESULT_SUM = "result_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the badge from stored logs as soon as the list opens.
        refresh();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "batch_deduct")) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchDeductListPlugin_1", "imc-rim-formplugin",
                    new Object[0]));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_batch_deduct",
                    "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,"
                        + "userorg.taxpayer_tax_no AS taxpayer_tax_no,"
                        + "userorg.confirm_secret AS confirm_secret",
                    qFilter.toArray());
            // The map is keyed by tax number, so two selected rows with the same taxpayer_tax_no
            // end up as one entry, and the later row wins.
            JSONObject cacheJson = new JSONObject();
            for (DynamicObject dynamicObject : collection) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putAll(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                cacheJson.put(dynamicObject.getString("taxpayer_tax_no"), jsonObject);
            }
            Set<String> taxNos = cacheJson.keySet();
            //批量校验税号登录状态
            boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
            if (loginStatus) {
                batchDeduct(cacheJson);
            } else {
                //打开登录校验界面，关闭后回调继续抵扣
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                // The dialog gets the whole map, and its return data on close is expected in the
                // same shape.
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }

        } else if (StringUtils.equals(operateKey, "view_result")) {
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            //增加过滤
            List<QFilter> filters = new ArrayList<>(2);
            // Shows only this user's logs created since getStartDate, which is the same window
            // refresh counts for the badge.
            filters.add(new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId())));
            filters.add(new QFilter("create_time", ">=", getStartDate()));
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_log_layout");
            showParameter.setCustomParam("goupanddown", "1");
            listFilterParameter.setQFilters(filters);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }

    /**
     * Shares one random task number across all tax numbers in the run and collects one log id per
     * tax number. An empty or null map returns before any log is written or any task is started.
     */
    private void batchDeduct(JSONObject cacheJson) {
        if (ObjectUtils.isEmpty(cacheJson)) {
            return;
        }
        String taskNo = UUID.randomUUID();
        List<Long> logIdList = new ArrayList<>(cacheJson.size());
        // Counts only newly inserted logs, because insertLog leaves it unchanged when it reuses an
        // existing log.
        AtomicInteger sumNum = new AtomicInteger();
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            JSONObject value = (JSONObject)entry.getValue();
            // 取机构ID
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(value.get("taxpayer_org"));
            long logId = insertLog(taskNo, value.getString("taxpayer_tax_no"), orgId, sumNum,value.getString("confirm_secret"));
            logIdList.add(logId);
        }
        // The badge is updated before the background work starts, and only by the number of new
        // logs.
        refreshViewResultBadgeInfo(sumNum.get());
        // Runs in a pool thread that carries the request context, so this handler returns at once.
        // No view is passed, unlike the retry path in the log list.
        ThreadPools.executeOnceIncludeRequestContext("BatchDeductListPlugin.deductSync", () -> BatchDeductService.batchDeduct(logIdList.toArray(), null));
        this.getView().showSuccessNotification(ResManager.loadKDString("批量处理中，请耐心等待。稍后点击“查看抵扣结果”查看进度并下载结果。", "BatchDeductListPlugin_4",
            "imc-rim-formplugin", new Object[0]));
    }

    /**
     * 刷新查看抵扣结果徽标数量
     * 
     */
    private void refresh() {

        // Counts this user's operate-type 9 logs inside the day window.
        QFilter userFilter = new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", ">=", getStartDate());
        QFilter operateFilter = new QFilter("operate_type", "=", "9");
        DynamicObjectCollection objects =
            QueryServiceHelper.query("rim_select_log", "id", new QFilter[] {userFilter, timeFilter, operateFilter});
        // Clearing the cache first makes the count an absolute value, because
        // refreshViewResultBadgeInfo adds to any cached total.
        this.getPageCache().remove(RESULT_SUM);
        refreshViewResultBadgeInfo(objects.size());
    }

    /**
     * 获得查看日志的起始日期
     * 
     * @return 日期
     */
    private Date getStartDate() {
        // Reads the day count from the batch_deduct_days config entry, with 30 passed as the first
        // argument.
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "batch_deduct_days");
        // Subtracts the count from today and moves to the start of that day. With 30, the window
        // begins at 00:00 thirty days ago.
        return DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("tax_login_check".equals(closedCallBackEvent.getActionId())) {
            JSONObject cacheJson =
                JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            batchDeduct(cacheJson);
        }
    }

    /**
     * 刷新页面徽标数量
     * 
     * @param sum 徽标数
     */
    private void refreshViewResultBadgeInfo(int sum) {
        Toolbar functionToolBarRight = this.getControl("toolbarap");
        // The sum passed in is added to the cached total. With a cached "3" and sum 2, the badge
        // shows 5 and "5" is cached.
        String chche = this.getPageCache().get(RESULT_SUM);
        if (StringUtils.isNotEmpty(chche)) {
            sum += Integer.parseInt(chche);
        }
        this.getPageCache().put(RESULT_SUM, String.valueOf(sum));
        BadgeInfo checkFailInfo = new BadgeInfo();
        // Sets the badge's overflow threshold to 99.
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[] {"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(sum);
        functionToolBarRight.setBadgeInfo("view_result", checkFailInfo);
    }

    /**
     * 添加任务日志
     * 
     * @param taskNo 任务编号
     * @param taxNo 税号
     * @param sumNum 徽标计数器
     * @param confirmSecret  统计确认表密级
     * @return logId
     */
    private long insertLog(String taskNo, String taxNo, Long orgId, AtomicInteger sumNum,String confirmSecret) {
        QFilter userFilter = new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", ">=", getStartDate());
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        QFilter operateFilter = new QFilter("operate_type", "=", "9");
        QFilter handleFilter = new QFilter("handle_status", "=", "3");
        // Looks for a log this user already has for the tax number in the window with handle
        // status 3.
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "id",
            new QFilter[] {taxNoFilter, userFilter, timeFilter, operateFilter, handleFilter});
        // 日志已存在直接跳出
        if (log != null) {
            // Reusing the log stops repeated clicks from creating duplicate pending logs and
            // leaves the badge counter unchanged.
            return log.getLong("id");
        }
        sumNum.addAndGet(1);
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        SelectLog selectLog = new SelectLog();
        // The task number is derived from the tax number, and the batch number is the run-wide
        // value shared by every log in this run.
        selectLog.setTaskNo(batchNo);
        selectLog.setBatchNo(taskNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setHandleStatus("3");
        selectLog.setSelectType("6");
        // The confirm secret is stored in the result JSON only when it is non-blank. Otherwise no
        // result JSON is set.
        if (StringUtils.isNotBlank(confirmSecret)) {
            JSONObject statisticData = new JSONObject();
            statisticData.put("confirm_secret",confirmSecret);
            selectLog.setResultJson(statisticData);
        }

        return SelectAccountService.insertSelectLog(selectLog);
    }
}
