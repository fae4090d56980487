/*
 * Base for message handlers that receive a business-system bill. It checks the invoice, cover and
 * attachment arrays and sends them with the bill's number, id and status to the image system.
 * pushImage first saves the notification in rim_notify_log_detail and then calls
 * InvoiceImageNotifyService. It reads the log row back to learn the outcome, and subclasses decide
 * what to do with a returned failure.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * 报销单（业务系统单据）接口的公共处理：单据数据校验、通知影像系统
 */
public abstract class BillCreateService extends AbstractMessageServie {

    private static final Log LOGGER = LogFactory.getLog(BillCreateService.class);

    private static final String[] DATA_KEYS = {"invoiceData", "coverData", "attachData"};

    /**
     * 发票、封面、附件数据须为数组，发票须带流水号
     */
    protected void checkParam(JSONObject param) {
        for (String key : DATA_KEYS) {
            Object data = param.get(key);
            // A missing key is allowed; only a present value that is not an array is rejected.
            if (data != null && !(data instanceof JSONArray)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("%s应为数组", "BillCreateService_0", "imc-rim-formplugin"), key));
            }
        }
        JSONArray invoices = param.getJSONArray("invoiceData");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            // Every invoice entry must carry serialNo; the first entry without one stops the
            // check.
            if (StringUtils.isEmpty(invoices.getJSONObject(i).getString("serialNo"))) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("发票流水号不能为空", "BillCreateService_1", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * 单据（编号 billNo）及其发票、封面、附件数据通知影像系统：先记通知日志（rim_notify_log_detail，待通知为 unlock），
     * 通知结果写回日志；未通知成功时返回失败结果（日志留待影像重试任务再通知），成功返回null
     */
    protected ApiResult pushImage(JSONObject req, ExpenseDTO dto) {
        checkParam(req);
        // The ordered JSON object keeps billNo, billId, billStatus and then the data keys in
        // insertion order in the text that is saved and sent.
        JSONObject notify = new JSONObject(true);
        notify.put("billNo", dto.getExpenseNum());
        notify.put("billId", dto.getExpenseId());
        notify.put("billStatus", dto.getBussinSysBillStatus());
        for (String key : DATA_KEYS) {
            // Only keys present in the request are forwarded, so an absent data section stays
            // absent rather than becoming null.
            if (req.containsKey(key)) {
                notify.put(key, req.get(key));
            }
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_notify_log_detail");
        log.set("param", notify.toJSONString());
        log.set("post_data", new Date());
        // The row is saved with error_info unlock before the call, so a notification that never
        // completes still leaves a row marked pending.
        log.set("error_info", "unlock");
        SaveServiceHelper.save(new DynamicObject[]{log});
        InvoiceImageNotifyService.imageNotify(Collections.singletonList(notify.toJSONString()));
        // The outcome is read back from the saved row by its primary key, not taken from the
        // notify call.
        String error = QueryServiceHelper.queryOne("rim_notify_log_detail", "error_info",
                new QFilter("id", "=", log.getPkValue()).toArray()).getString("error_info");
        // An empty error_info means success and null is returned; any remaining text, including
        // unlock if nothing updated the row, becomes a FAIL result carrying that text.
        if (StringUtils.isEmpty(error)) {
            return null;
        }
        LOGGER.info("通知影像系统失败" + notify + "：" + error);
        return ApiResult.fail(String.format(ResManager.loadKDString("通知影像系统失败：%s", "BillCreateService_2",
                "imc-rim-formplugin"), error), ErrorType.FAIL.getCode());
    }
}
