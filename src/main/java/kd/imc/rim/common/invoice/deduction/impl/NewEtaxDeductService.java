/*
 * Platform channel service built on the base request path with channel type 4. The one-argument
 * login checks the configured account and then asks the channel to log in. The plugin overload
 * wraps it. When the reply data has status 0, it opens a modal login page whose close callback id
 * is loginAfter plus the operation key, and returns NEED_LOGIN so the caller can continue in that
 * callback. The download and task query calls pass their parameters straight through request.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 新电子税务局平台（收票通道 4）：以税号的数电账号登录，账号需要短信验证等人工登录时打开登录页；
 * 全量发票同步下载、下载任务受理状态查询
 */
public class NewEtaxDeductService extends DeductService {

    /** 数电账号登录页 */
    public static final String LOGIN_FORM = "rim_etax_login";

    public NewEtaxDeductService(Long orgId) {
        super("4", orgId);
    }

    /**
     * 以数电账号登录，data.status 为 1 已登录，0 需要打开登录页人工登录
     */
    public JSONObject login(String taxNo) {
        String account = AllEleAuthUtil.getAllEaccount(taxNo);
        // A missing account fails with 1001, naming the tax number, before any remote call.
        if (StringUtils.isEmpty(account)) {
            return ResultContant.createJSONObject("1001", String.format(ResManager.loadKDString(
                    "税号%s未配置数电账号，请检查“发票云-基础资料-企业信息-数电配置”。", "NewEtaxDeductService_0",
                    "imc-rim-formplugin"), taxNo));
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("account", account);
        param.put("city", AllEleAuthUtil.getTaxCity(taxNo));
        return request("dk_login", param);
    }

    /**
     * 需要人工登录时打开登录页（关闭回调 loginAfter+操作标识），返回 NEED_LOGIN
     */
    @Override
    public JSONObject login(String taxNo, String operateKey, AbstractFormPlugin plugin) {
        JSONObject result = login(taxNo);
        // A failed login, or a reply whose status is not 0, is returned unchanged, so the caller
        // sees either the error or a ready session.
        if (ResultContant.isSuccess(result) && needOpenLoginPage(result.getJSONObject("data"))) {
            showLoginPage(result.getJSONObject("data"), plugin, "loginAfter" + operateKey);
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ErrorType.NEED_LOGIN.getName());
        }
        return result;
    }

    public boolean needOpenLoginPage(JSONObject loginData) {
        // Null data counts as no login page needed; only the status string "0" triggers one.
        return loginData != null && "0".equals(loginData.getString("status"));
    }

    /**
     * 打开登录页，登录页关闭后回调 actionId
     */
    public void showLoginPage(JSONObject loginData, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(LOGIN_FORM);
        // The login reply data is copied into the page's custom parameters, so the page receives
        // every field the channel returned.
        Map<String, Object> params = new HashMap<>(loginData);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("数电账号登录", "NewEtaxDeductService_1", "imc-rim-formplugin"));
        // The close callback reaches the given plugin under actionId, e.g. loginAftersubmit when
        // the operate key is submit.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 全量发票同步下载（分页），结果带 pageNo、pageSize、totalElement 和 data
     */
    public JSONObject downFullInvoiceSync(JSONObject param) {
        return request("dk_full_invoices", param);
    }

    /**
     * 下载任务受理状态：data 为 [{batchNo, status（01 受理中）, description}]
     */
    public JSONObject batchTaskHandleQuery(JSONObject param) {
        return request("dk_task_query", param);
    }
}
