/*
 * Runs invoice selection as a background job. The static dispatcher builds a realtime JobInfo that
 * carries the serialized request and opens a job form. The scheduler later calls execute with the
 * same params. Task type "1" splits the request body, keyed by tax number, into batches and
 * submits each batch to a shared fixed thread pool, merging thread results into one result JSON.
 * Any other type polls the selection log records of the given batch numbers, resubmitting those
 * still in handle status "3", until none remain or a deadline passes. Both paths report progress
 * with feedbackProgress and finish with feedbackCustomdata, whose resultInfo the click handler
 * reads.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSingleServiceTask;
import kd.imc.rim.common.invoice.deduction.BatchSelectTask;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.model.tax.SelectTaskInfo;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ProgressSimulator;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 勾选后台大任务
 */
public class SelectInvoiceTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(SelectInvoiceTask.class);
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(6, "rim_select", "select_task_pool_size");
    /**
     * Static, so every instance of this task shares one pool of THREADPOOL_SIZE threads for both
     * submit batches and query resubmissions.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("SelectInvoiceTask", THREADPOOL_SIZE);

    static{
        LOGGER.info("提交勾选大任务初始化线程池:{}", THREADPOOL_SIZE);
    }

    /**
     * 勾选任务触发后台大任务
     * @param formPlugin
     * @param request
     */
    public static void dispatchJobTask(AbstractFormPlugin formPlugin, SelectTaskInfo request) {
        String title = request.getTitle();
        LOGGER.info("{}大任务开启...", title);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        String taskTitle = String.format(ResManager.loadKDString("提交%1$s","DeductOperateService_202","imc-rim-formplugin",new Object[0]), title);
        // Type "2" only changes the job title here; execute treats every type other than "1" as a
        // query.
        if ("2".equals(request.getTaskType())) {
            taskTitle = String.format(ResManager.loadKDString("查询%1$s结果","DeductOperateService_81","imc-rim-formplugin",new Object[0]), title);
        }
        jobInfo.setName(taskTitle);
        jobInfo.setId(UUID.randomUUID().toString());
        // The scheduler instantiates this class by name and calls execute with the params set
        // below.
        jobInfo.setTaskClassname(SelectInvoiceTask.class.getName());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        Map<String, Object> params = new HashMap<>();
        // The request travels as a JSON string under the key "request", which execute reads back
        // into SelectTaskInfo, so both sides must use the same key.
        params.put("request", SerializationUtils.toJsonString(request));
        jobInfo.setParams(params);

        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // Closing the job form calls back into the calling plugin under the request's callback
        // key.
        formInfo.setCloseCallBack(new CloseCallBack(formPlugin, request.getCloseCallBackKey()));
        formInfo.setCanBackground(true);
        // The configured timeout is in minutes; the same value is converted to milliseconds in
        // querySelect. With 10 it becomes 600 here.
        int timeout = RimConfigUtils.getPageSizeFromConfig(10,"rim_sch","select_task_timeout");
        formInfo.setTimeout(timeout*60);
        formInfo.setClickClassName(request.getClickClassName());
        JobForm.dispatch(formInfo, formPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SelectTaskInfo request = SerializationUtils.fromJsonString((String) map.get("request"), SelectTaskInfo.class);
        feedbackProgress(0, request.getTitle(), null);
        LOGGER.info("{}大任务开始执行...", request.getTitle());
        // Only "1" submits; any other value, including null, runs the polling query.
        if ("1".equals(request.getTaskType())) {
            submitSelect(request, requestContext);
        }else{
            querySelect(request, requestContext);
        }
    }

    /**
     * 多线程批量提交勾选
     * @param request
     */
    private void submitSelect(SelectTaskInfo request, RequestContext requestContext) {
        LOGGER.info("批量提交勾选开始...");
        String title = request.getTitle();
        String requestBody = request.getRequestBody();
        // Each top-level key is a tax number, and its value holds the shared parameters plus an
        // "invoices" array.
        JSONObject body = JSONObject.parseObject(requestBody);
        //任务线程队列
        List<Future<JSONObject>> futureList = new ArrayList<>(8);
        // totalNum counts every invoice across tax numbers and handledNum counts invoices in
        // batches submitted so far; their ratio drives the progress bar.
        int totalNum = 0;
        int index = 0;
        int handledNum = 0;
        //进度
        int progress = 0;
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        resultInfo.put("deduct_title", title);
		resultInfo.put("deductName", title);
        String.format(ResManager.loadKDString("提交%1$s","DeductOperateService_202","imc-rim-formplugin",new Object[0]), title);
        resultInfo.put("taskType", request.getTaskType());
        List<JSONObject> batchList = new ArrayList<>(8);
        for (Map.Entry<String, Object> entry : body.entrySet()){
            String taxNo = entry.getKey();
            String dkType = DeductionConstant.getDkType(taxNo);
            String notDateSplit = DeductionUtils.getNotDateSplit(dkType, taxNo);
            JSONObject paramJson = body.getJSONObject(taxNo);
            paramJson.put("notDateSplit", notDateSplit);
            // The invoices are copied out and then removed from paramJson, so getSelectJson copies
            // only the shared fields and each batch carries its own "invoices".
            List<JSONObject> invoiceList = JSONObject.parseArray(paramJson.getJSONArray("invoices").toJSONString(), JSONObject.class);
            totalNum += invoiceList.size();
            paramJson.remove("invoices");
            // "1" marks invoices to select and "0" invoices to deselect. When either list is
            // non-empty, invoices with any other value go into no batch but still count in
            // totalNum.
            List<JSONObject> isselect = invoiceList.stream().filter(f -> "1".equals(f.getString("isselect"))).collect(Collectors.toList());
            List<JSONObject> noselect = invoiceList.stream().filter(f -> "0".equals(f.getString("isselect"))).collect(Collectors.toList());
            DeductSelectService deductSelectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            //所有请求样式都是统一的
            if(CollectionUtils.isEmpty(isselect) && CollectionUtils.isEmpty(noselect)){
                // With no flagged invoices, the whole list is sent with paramJson as received.
                getSelectJson(deductSelectService, invoiceList, notDateSplit, paramJson, batchList);
                continue;
            }
            String queryType = paramJson.getString("queryType");
            // queryType overrides deductibleMode: "undeduction" gives "4" and "deduction" gives
            // "1"; otherwise the caller's value is kept.
            if (!CollectionUtils.isEmpty(isselect)) {
                String deductibleMode = paramJson.getString("deductibleMode");
                if ("undeduction".equals(queryType)) {
                    deductibleMode = "4";
                } else if ("deduction".equals(queryType)) {
                    deductibleMode = "1";
                }
                paramJson.put("deductibleMode", deductibleMode);
                getSelectJson(deductSelectService, isselect, notDateSplit, paramJson, batchList);
            }
            // This runs after the select batches were copied, so only deselect batches carry
            // cancelSelectType "1" and the negated modes "-4" or "-1".
            if (!CollectionUtils.isEmpty(noselect)) {
                String deductibleMode = paramJson.getString("deductibleMode");
                paramJson.put("cancelSelectType", "1");
                if ("undeduction".equals(queryType)) {
                    deductibleMode = "-4";
                } else if ("deduction".equals(queryType)) {
                    deductibleMode = "-1";
                }
                paramJson.put("deductibleMode", deductibleMode);
                getSelectJson(deductSelectService, noselect, notDateSplit, paramJson, batchList);
            }
        }
        for (JSONObject param : batchList) {
            String taxNo = param.getString("taxNo");
            handledNum += param.getJSONArray("invoices").size();
            BatchSelectTask batchSelectTask = new BatchSelectTask(param, taxNo, requestContext, title, request.getTaskType());
            futureList.add(threadPool.submit(batchSelectTask));
            index++;
            // For example, 30 handled of 120 total gives 0.25, so progress is 25. The cap of 99
            // keeps the bar short of complete while results are pending.
            progress =  BigDecimal.valueOf(handledNum).divide(BigDecimal.valueOf(totalNum), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).intValue();
            if (progress > 99) {
                progress = 99;
            }
            feedbackProgress(progress, title, null);
            //每次循环等待完成
            List<JSONObject> futureRtns = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            // Results gathered after each submission are merged into resultInfo as the loop goes.
            handleResult(resultInfo, futureRtns);
        }
        //等待所有线程完成
        List<JSONObject> futureRtns = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        handleResult(resultInfo, futureRtns);
        // The result map holds success, errMsg and resultInfo as a JSON string, which
        // SelectInvoiceTaskClick parses after the job ends.
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("errMsg", ResManager.loadKDString("发票勾选成功","SelectInvoiceTask_0","imc-rim-formplugin",new Object[0]));
        result.put("resultInfo", resultInfo.toJSONString());
        feedbackCustomdata(result);
    }

    /**
     * 生成加减勾选报文信息
     * @param deductSelectService
     * @param invoiceList
     * @param notDateSplit
     * @param paramJson
     * @param batchList
     */
    private void getSelectJson(DeductSelectService deductSelectService, List<JSONObject> invoiceList,
                               String notDateSplit, JSONObject paramJson, List<JSONObject> batchList){
        // The dk-type-specific service decides the batch sizes. Each sublist gets a shallow copy
        // of paramJson's fields and its own invoice list.
        List<List<JSONObject>> lists = deductSelectService.splitSelectInvoices(invoiceList, notDateSplit);
        for (List<JSONObject> list : lists){
            JSONObject subJson = new JSONObject();
            subJson.putAll(paramJson);
            subJson.put("invoices", list);
            batchList.add(subJson);
        }
    }

    /**
     * 统计批量处理信息
     * @param request
     * 查询勾选任务信息
     */
    private void querySelect(SelectTaskInfo request, RequestContext requestContext){
        LOGGER.info("批量查询勾选开始...");
        String title = request.getTitle();
        String requestBody = request.getRequestBody();
        JSONObject body = JSONObject.parseObject(requestBody);
        // batchNolist holds the batch numbers whose selection log records are polled below.
        JSONArray batchNos = body.getJSONArray("batchNolist");
        //实时进度跟随
        int progress = 0;
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        resultInfo.put("deduct_title", title);
		resultInfo.put("deductName", title);
        resultInfo.put("taskType", request.getTaskType());
        int timeout = RimConfigUtils.getPageSizeFromConfig(10,"rim_sch","select_task_timeout");
        long stattime = System.currentTimeMillis();
        //后台大任务时间 减去10W 毫秒,进行最后结果处理
        long endtime = stattime+timeout*60*1000L-100000L;
        List<DynamicObject> unHandleList = new ArrayList<>(batchNos.size());
        Map<String, Object> result = new HashMap<>();
        // Milliseconds to wait between polling rounds.
        int sleep = RimConfigUtils.getPageSizeFromConfig(5000,"rim_sch","select_task_sleep");
        //模拟器模拟刷新进度
        ProgressSimulator simulator = new ProgressSimulator(300);
        while(System.currentTimeMillis()<endtime){
            // getSuccessNum appends to this list, so it is emptied before every count.
            unHandleList.clear();
            JSONObject numInfo = getSuccessNum(batchNos, unHandleList);
            int successNum = numInfo.getIntValue("successNum");
            int failNum = numInfo.getIntValue("failNum");
            int totalNum = numInfo.getIntValue("totalNum");
            // When no record is still in status "3", the full-success message is sent and the task
            // ends.
            if (CollectionUtils.isEmpty(unHandleList)) {
                querySuccess(resultInfo, successNum, failNum, result, title);
                return;
            }
            //当前任务，正常进度
            progress = BigDecimal.valueOf(successNum+failNum).divide(BigDecimal.valueOf(totalNum), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).intValue();
            int progressVr = (int) simulator.getProgress();
            //取虚拟或者正常，最大值
            progress = Math.max(progress, progressVr);
            // Held at 95 so the bar never shows done while records are still being handled.
            progress = Math.min(progress, 95);
            feedbackProgress(progress, title, null);
            //处理中单据，异步查询处理
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 0;
            // Each record still in progress is handed to a single-record task on the shared pool,
            // which checks it again.
            for (DynamicObject dynamicObject : unHandleList){
                AsyncDeductSingleServiceTask singleServiceTask = new AsyncDeductSingleServiceTask(requestContext, dynamicObject);
                futureList.add(threadPool.submit(singleServiceTask));
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            // An interrupt restores the thread's flag and leaves the loop, so the final count
            // below still runs.
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // One last count after the deadline or an interruption decides between the full-success
        // message and the in-process message.
        unHandleList.clear();
        JSONObject numInfo = getSuccessNum(batchNos, unHandleList);
        int successNum = numInfo.getIntValue("successNum");
        int failNum = numInfo.getIntValue("failNum");
        int totalNum = numInfo.getIntValue("totalNum");
        //全部成功，渲染成功进度
        if (CollectionUtils.isEmpty(unHandleList)) {
            querySuccess(resultInfo, successNum, failNum, result, title);
            return;
        }
        //渲染最终进度，直接输出失败信息
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        String message = String.format(ResManager.loadKDString("%1$s,共%2$s份发票，勾选成功%3$s份，勾选失败%4$s份，处理中%5$s份，可前往税局操作日志页面查看处理结果。",
                "SelectInvoiceTask_1", "imc-rim-formplugin",
                new Object[0]), title, totalNum, successNum, failNum, totalNum - successNum-failNum);
        resultInfo.put("message", message);
        result.put("success", true);
        result.put("errMsg", ResManager.loadKDString("发票勾选成功","SelectInvoiceTask_0", "imc-rim-formplugin",new Object[0]));
        result.put("resultInfo", resultInfo.toJSONString());
        feedbackCustomdata(result);
    }

    /**
     * 进度为百分百，直接渲染输出成功信息
     * @param resultInfo
     * @param successNum
     * @param failNum
     */
    private void querySuccess(JSONObject resultInfo, int successNum, int failNum, Map<String, Object> result, String title) {
        // The total shown here is successNum + failNum, not the summed total_num of the log
        // records.
        String message = String.format(ResManager.loadKDString("%1$s,共%2$s份发票，勾选成功%3$s份，勾选失败%4$s份，可前往税局操作日志页面查看处理结果。",
                "SelectInvoiceTask_2", "imc-rim-formplugin",
                new Object[0]), title, successNum+failNum, successNum, failNum);
        resultInfo.put("successMsg", message);
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        result.put("success", true);
        result.put("errMsg", ResManager.loadKDString("发票勾选成功","SelectInvoiceTask_0", "imc-rim-formplugin",new Object[0]));
        result.put("resultInfo", resultInfo.toJSONString());
        feedbackCustomdata(result);
    }

    /**
     * 获取成功数量信息
     * @param batchNos
     * @param unHandleList
     * @return
     */
    private JSONObject getSuccessNum(JSONArray batchNos, List<DynamicObject> unHandleList) {
        // Matches every selection log record whose batch_no is among the requested batch numbers.
        QFilter batchNoFilter = new QFilter("batch_no", "in", batchNos);
        DynamicObject[] logsArr = AsyncDeductSelectService.getSelectLogObjects(new QFilter[]{batchNoFilter});
        JSONObject resultInfo = new JSONObject();
        int successNum = 0;
        int failNum = 0;
        int totalNum = 0;
        // With no matching records, all counts stay 0 and the list stays empty, which the caller
        // treats as complete.
        if (!ObjectUtils.isEmpty(logsArr)) {
            for (DynamicObject selectLog : logsArr) {
                // total_num is summed over every record. Success and fail counts are added only
                // for records not in status "3"; those in status "3" go to the caller's list as
                // still in progress.
                totalNum+=selectLog.getInt("total_num");
                if (!"3".equals(selectLog.getString("handle_status"))) {
                    successNum += selectLog.getInt("success_num");
                    failNum += selectLog.getInt("fail_num");
                } else {
                    unHandleList.add(selectLog);
                }
            }
        }
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        resultInfo.put("totalNum", totalNum);
        return resultInfo;
    }

    /**
     * 将线程返回结果写入结果信息
     * @param resultInfo
     * @param futureRtns
     */
    private void handleResult(JSONObject resultInfo, List<JSONObject> futureRtns){
        // A null target or an empty result list leaves resultInfo unchanged.
        if(resultInfo == null
                || CollectionUtils.isEmpty(futureRtns)){
            return;
        }
        for(JSONObject futureRtn : futureRtns){
            // Each thread's return is merged into resultInfo by
            // DeductionUtils.setOperationResult2Cache.
            DeductionUtils.setOperationResult2Cache(futureRtn, resultInfo);
        }
    }
}
