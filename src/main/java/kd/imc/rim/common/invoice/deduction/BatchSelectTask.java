/*
 * Runs one select or unselect submission as a Callable on a worker thread. It binds the caller's
 * request context and saves a processing log plus one ledger row per invoice under a new batch
 * number. It then sends the batch to the service picked by the tax number's channel type and folds
 * the reply into a summary object. Because the log is saved before the remote call, the batch
 * exists locally even if the call fails. The result handling in AsyncDeductSelectService then
 * updates that same log, and its counters supply the returned numbers.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.UUID;

/**
 * 提交一批发票的勾选（或撤销勾选）：写处理中的日志和台账，报文发到税局；同步通道直接回写结果，
 * 异步通道（4、5）返回批次号待查询。返回 {successNum, failNum, message, batchNolist}
 */
public class BatchSelectTask implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(BatchSelectTask.class);

    private final JSONObject param;
    private final String taxNo;
    private final RequestContext ctx;
    private final String title;
    private final String taskType;

    public BatchSelectTask(JSONObject param, String taxNo, RequestContext ctx, String title, String taskType) {
        this.param = param;
        this.taxNo = taxNo;
        this.ctx = ctx;
        this.title = title;
        this.taskType = taskType;
    }

    @Override
    public JSONObject call() {
        // The context is bound on the executing thread because the saves, the service calls and
        // newSelectLog's current-user lookup all read it through RequestContext.get().
        RequestContext.set(ctx);
        String dkType = DeductionConstant.getDkType(taxNo);
        // The async flag decides the log's select type: 2 for a platform batch and 1 for a
        // synchronous channel.
        boolean async = DeductionConstant.isTaxPlatform(dkType);
        List<JSONObject> invoices = param.getJSONArray("invoices").toJavaList(JSONObject.class);
        String mode = param.getString("deductibleMode");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        LOGGER.info(String.format("%s提交%s批次%s，任务类型%s", title, taxNo, batchNo, taskType));
        DynamicObject log = SelectAccountService.newSelectLog(taxNo, param.getLong("orgId"), async ? "2" : "1", batchNo,
                param.getString("taskNo"));
        // A deductible mode starting with a minus sign, for example "-1", is stored as operate
        // type 2. Any other value, including a null mode, is stored as 1.
        log.set("operate_type", mode != null && mode.startsWith("-") ? "2" : "1");
        log.set("deductible_mode", mode);
        log.set("total_num", invoices.size());
        log.set("description", title);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Ledger rows are written before the call, each with the invoice's own handleStatus or
        // processing, so every submitted invoice is tracked under this batch number.
        SelectAccountService.saveSelectAccounts(batchNo, taxNo, invoices);

        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("batchNo", batchNo);
        request.put("deductibleMode", mode);
        request.put("invoices", invoices);
        DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, param.getLong("orgId"));
        JSONObject rtn = service.request("dk_select", request);
        JSONObject result = new JSONObject();
        // A failed call marks the log failed with the reply's description. The batch number is put
        // in batchNolist only when the call succeeded and handleResult returns false, which is the
        // batch callers query later.
        if (!ResultContant.isSuccess(rtn)) {
            AsyncDeductSelectService.fail(log, rtn.getString("description"));
        } else if (!AsyncDeductSelectService.handleResult(log, rtn.getJSONObject("data"))) {
            JSONArray batchNos = new JSONArray();
            batchNos.add(batchNo);
            result.put("batchNolist", batchNos);
        }
        // Counts are read back from the log after the handling above has updated it, so they
        // reflect that result rather than the submitted total.
        result.put("successNum", log.getInt("success_num"));
        result.put("failNum", log.getInt("fail_num"));
        result.put("message", AsyncDeductSelectService.getFailMessage(batchNo));
        return result;
    }
}
