/*
 * Applies to the tax bureau for the current deduction statistics table of one tax number, and
 * confirms it when the log's stored data holds a confirm secret. deduct reads and rewrites the
 * log's result_json_tag and sets its status fields through setHandleStatus, but neither method
 * saves the log.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 批量抵扣：按税号向税局申请当期抵扣统计表，日志里有统计确认密码时确认统计表。
 * 统计数据（tjxx）、统计时间和税款所属期记到日志的 result_json_tag，调用方保存日志。
 */
public class BatchDeductHandleService {

    private BatchDeductHandleService() {
    }

    /**
     * Sets status, message and update time together, without saving.
     */
    public static void setHandleStatus(DynamicObject selectLog, String status, String message) {
        selectLog.set("handle_status", status);
        selectLog.set("description", message);
        selectLog.set("update_time", new Date());
    }

    public static void deduct(DynamicObject selectLog, String dkType) {
        String taxNo = selectLog.getString("tax_no");
        String tag = selectLog.getString("result_json_tag");
        // Keys already in the tag, such as confirm_secret, are kept; only tjxx, updateTime and
        // taxPeriod are overwritten below.
        JSONObject statisticData = StringUtils.isEmpty(tag) ? new JSONObject() : JSON.parseObject(tag);
        DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, selectLog.getLong("org"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("operate", "apply");
        JSONObject result = service.request("dk_statistics", param);
        // A failed apply records status 2 and returns, leaving the tag and statistics status
        // unchanged.
        if (!ResultContant.isSuccess(result)) {
            setHandleStatus(selectLog, "2", result.getString("description"));
            return;
        }
        JSONObject data = result.getJSONObject("data");
        String status = StatisticsStatusEnum.CREATED_UNCONFIRM.getCode();
        String handleStatus = "1";
        String message = ResManager.loadKDString("统计表已生成，未确认。", "BatchDeductHandleService_0", "imc-rim-formplugin");
        String secret = statisticData.getString("confirm_secret");
        // A table that the bureau already reports as confirmed is not confirmed again.
        if ("confirmed".equals(data.getString("status"))) {
            status = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
            message = ResManager.loadKDString("统计表已确认。", "BatchDeductHandleService_1", "imc-rim-formplugin");
        } else if (StringUtils.isNotEmpty(secret)) {
            param.put("operate", "confirm");
            // Confirmation uses the tax period returned by the apply call.
            param.put("taxPeriod", data.getString("taxPeriod"));
            param.put("confirmSecret", secret);
            JSONObject confirm = service.request("dk_statistics", param);
            if (ResultContant.isSuccess(confirm)) {
                // On success, the confirm response's data replaces the apply data for everything
                // stored below.
                data = confirm.getJSONObject("data");
                status = StatisticsStatusEnum.CONFIRMED.getCode();
                message = ResManager.loadKDString("统计表确认成功。", "BatchDeductHandleService_2", "imc-rim-formplugin");
            } else {
                // A failed confirm marks the log as 2 but still stores the apply data and the
                // unconfirmed statistics status.
                handleStatus = "2";
                message = String.format(ResManager.loadKDString("统计表确认失败：%s", "BatchDeductHandleService_3",
                        "imc-rim-formplugin"), confirm.getString("description"));
            }
        }
        statisticData.put("tjxx", data.getJSONArray("tjxx"));
        statisticData.put("updateTime", new Date());
        statisticData.put("taxPeriod", data.getString("taxPeriod"));
        selectLog.set("result_json_tag", statisticData.toJSONString());
        // The tax period is parsed in yyyyMM form.
        selectLog.set("tax_period", DateUtils.stringToDate(data.getString("taxPeriod"), "yyyyMM"));
        selectLog.set("statistics_status", status);
        setHandleStatus(selectLog, handleStatus, message);
    }
}
