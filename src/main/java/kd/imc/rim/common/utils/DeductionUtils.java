package kd.imc.rim.common.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 抵扣勾选工具
 */
public class DeductionUtils {

    /** 页面缓存：勾选结果 {successNum, failNum, message}，由 showResultSelect 展示 */
    public static final String SELECT_RESULT = "selectResult";

    private DeductionUtils() {
    }

    /**
     * 税号能否用于抵扣：需维护企业信息、纳税人状态正常（1 或未填），新电子税务局平台需配置数电账号。
     * 问题逐行追加到 msg，全部通过返回true
     */
    public static boolean checkTaxStatus(List<String> taxNos, StringBuilder msg, String configName) {
        boolean pass = true;
        for (String taxNo : taxNos) {
            DynamicObject enterprise = QueryServiceHelper.queryOne(DeductionConstant.ENTERPRISE, "tax_status",
                    new QFilter("tax_no", "=", taxNo).toArray());
            String problem = null;
            if (enterprise == null) {
                problem = ResManager.loadKDString("未维护企业信息", "DeductionUtils_0", "imc-rim-formplugin");
            } else if (StringUtils.isNotEmpty(enterprise.getString("tax_status")) && !"1".equals(enterprise.getString("tax_status"))) {
                problem = String.format(ResManager.loadKDString("纳税人状态为“%s”", "DeductionUtils_1", "imc-rim-formplugin"),
                        MetadataUtil.getComboItemName(DeductionConstant.ENTERPRISE, "tax_status", enterprise.getString("tax_status")));
            } else if ("4".equals(DeductionConstant.getDkType(taxNo)) && StringUtils.isEmpty(AllEleAuthUtil.getAllEaccount(taxNo))) {
                problem = ResManager.loadKDString("未配置数电账号", "DeductionUtils_2", "imc-rim-formplugin");
            }
            if (problem != null) {
                pass = false;
                msg.append(String.format(ResManager.loadKDString("%1$s：税号%2$s%3$s。", "DeductionUtils_3", "imc-rim-formplugin"),
                        configName, taxNo, problem)).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        return pass;
    }

    /**
     * 已维护企业信息的税号：{dkType, account}
     */
    public static Map<String, JSONObject> getBatchTaxNoAccount(List<String> taxNos) {
        Map<String, JSONObject> map = new HashMap<>(taxNos.size());
        for (DynamicObject enterprise : QueryServiceHelper.query(DeductionConstant.ENTERPRISE, "tax_no",
                new QFilter("tax_no", "in", taxNos).toArray())) {
            String taxNo = enterprise.getString("tax_no");
            JSONObject json = new JSONObject();
            json.put("dkType", DeductionConstant.getDkType(taxNo));
            json.put("account", AllEleAuthUtil.getAllEaccount(taxNo));
            map.put(taxNo, json);
        }
        return map;
    }

    /**
     * 请求中的税款所属期（yyyyMM）转为该月第一天
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "税款所属期[%s]格式错误，正确格式为:yyyyMM", "DeductionUtils_4", "imc-rim-formplugin"), taxPeriod));
        }
        return DateUtils.stringToDate(taxPeriod, "yyyyMM");
    }

    /**
     * 展示后台勾选任务的结果
     */
    public static void showResult(AbstractFormPlugin plugin, JSONObject resultInfo, String title) {
        String message = StringUtils.isNotEmpty(resultInfo.getString("message")) ? resultInfo.getString("message")
                : resultInfo.getString("successMsg");
        ViewUtil.showMessage(plugin, title, message == null ? "" : message, resultInfo.getIntValue("successNum"),
                resultInfo.getIntValue("failNum"));
    }

    /**
     * 展示页面缓存中的勾选结果（标题取页面缓存 deduct_title），展示后清除
     */
    public static void showResultSelect(AbstractFormPlugin plugin) {
        String cache = plugin.getPageCache().get(SELECT_RESULT);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        plugin.getPageCache().remove(SELECT_RESULT);
        JSONObject result = JSON.parseObject(cache);
        ViewUtil.showMessage(plugin, plugin.getPageCache().get("deduct_title"), result.getString("message"),
                result.getIntValue("successNum"), result.getIntValue("failNum"));
    }

    /**
     * 同步勾选的通道：新电子税务局平台和乐企是异步任务
     */
    public static boolean isSyncSelect(String taxNo) {
        return !DeductionConstant.isTaxPlatform(DeductionConstant.getDkType(taxNo));
    }

    /**
     * 是否不按开票月份拆分勾选批次：1 不拆分（新电子税务局平台、乐企）
     */
    public static String getNotDateSplit(String dkType, String taxNo) {
        return DeductionConstant.isTaxPlatform(dkType) ? "1" : "0";
    }

    /**
     * 把一个勾选批次的结果累加到任务结果：成功、失败张数，失败提示，待查询的批次号
     */
    public static void setOperationResult2Cache(JSONObject futureResult, JSONObject resultInfo) {
        resultInfo.put("successNum", resultInfo.getIntValue("successNum") + futureResult.getIntValue("successNum"));
        resultInfo.put("failNum", resultInfo.getIntValue("failNum") + futureResult.getIntValue("failNum"));
        String message = futureResult.getString("message");
        if (StringUtils.isNotEmpty(message)) {
            resultInfo.put("message", StringUtils.isEmpty(resultInfo.getString("message")) ? message
                    : resultInfo.getString("message") + message);
        }
        JSONArray batchNos = futureResult.getJSONArray("batchNolist");
        if (batchNos != null && !batchNos.isEmpty()) {
            JSONArray all = resultInfo.getJSONArray("batchNolist") == null ? new JSONArray() : resultInfo.getJSONArray("batchNolist");
            all.addAll(batchNos);
            resultInfo.put("batchNolist", all);
        }
    }
}
