/*
 * Resends each recorded notify payload to the image_notify endpoint and writes the outcome back
 * into t_rim_notify_log_detail. On success the error text is empty, and on failure it is the
 * response description.
 */
package kd.imc.rim.common.expense.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 影像通知：把记录的通知报文重新发给影像系统，结果写回通知日志 t_rim_notify_log_detail 的错误信息（成功为空）
 */
public class InvoiceImageNotifyService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceImageNotifyService.class);

    private InvoiceImageNotifyService() {
    }

    public static void imageNotify(List<String> params) {
        AwsFpyService service = AwsFpyService.newInstance();
        String url = service.getUrl("image_notify");
        for (String param : params) {
            JSONObject result = service.postAppJson(url, param);
            // An empty string marks success. A null result becomes "post failed", and any other
            // failure takes the description field of the response.
            String error = ResultContant.isSuccess(result) ? "" : result == null ? "post failed" : result.getString("description");
            LOGGER.info("通知影像" + param + "：" + error);
            // The ferror_info = 'unlock' condition limits the update to rows still waiting, so
            // rows that already hold a result keep it.
            DB.execute(DBRoute.of("taxc"), "update t_rim_notify_log_detail set ferror_info = ? where fparam = ? and ferror_info = ?",
                    new Object[]{error, param, "unlock"});
        }
    }
}
