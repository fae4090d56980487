/*
 * Sends user and context details to the AI customer service when the form binds its data, then
 * passes the reply on to a custom control. getAiCustomerServiceData collects the app name, page
 * caption, one authorised company's tax number and name, the current user's contact details,
 * language, configured version, environment and sidebar mode, a hashed key and a licensed product
 * number into JSON. It encrypts the JSON with the configured key and posts it, with an access
 * token, to the "ai_send_info" endpoint. It merges the reply's data into the result map.
 * afterBindData then adds time and pageId and hands the map to the "aicustomcontrolap" control.
 * Any exception in the builder is logged, and the control still gets a map.
 */
package kd.imc.rim.formplugin.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * imc-智能客服插件
 */
public class ImcAiCustomerServicePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(ImcAiCustomerServicePlugin.class);

    /**
     * Key of the custom control on the form that receives the initialisation map.
     */
    private static final String CUSTOMEVENTNAME = "aicustomcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        Map<String,Object> aiCustomerServiceData = getAiCustomerServiceData();
        // time and pageId are added after the builder returns, so the control gets them even when
        // the builder failed and returned an empty map.
        aiCustomerServiceData.put("time", System.currentTimeMillis());
        aiCustomerServiceData.put("pageId", getView().getPageId());
        CustomControl control = getControl(CUSTOMEVENTNAME);
        // Forms without this control skip the push and raise no error.
        if (control != null) {
            control.setData(aiCustomerServiceData);
        }
    }

    /**
     * 获取智能客服初始化参数：应用名称、页面名称、税号、企业名称、用户名称、手机号、邮箱、语言、版本、环境、侧边栏、产品编号及访问令牌
     * @return 智能客服参数，失败时只含已放入的值
     */
    private Map<String, Object> getAiCustomerServiceData() {
        // Values go into param only after the post returns, so an exception raised anywhere before
        // that leaves it empty.
        Map<String, Object> param = new HashMap<>(8);
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            JSONObject awsConfig = awsFpyService.getGlobalConfig();
            // 获取用户信息
            RequestContext requestContext = RequestContext.get();
            JSONObject requestAwsJson = new JSONObject();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            AppInfo appInfo = AppMetadataCache.getAppInfo(formShowParameter.getAppId());
            requestAwsJson.put("appName", appInfo.getName().getLocaleValue());
            // 页面名称
            String caption = formShowParameter.getCaption();
            if (StringUtils.isBlank(caption)) {
                caption = formShowParameter.getFormConfig().getCaption().getLocaleValue();
            }
            requestAwsJson.put("caption", caption);
            // 租户+纳税人数据获取
            // 授权状态生效
            QFilter qFilter = new QFilter("authstate", "=", "1").and("servergroup", "=", "1");
            // Only permission rows with authstate and servergroup both "1" qualify, and a single
            // row's values are used; with no match, taxNo and companyName are left out of the
            // request.
            DynamicObject permisson = QueryServiceHelper.queryOne("bdm_invoice_permission",
                    "epinfo.number,epinfo.name", qFilter.toArray());
            if (permisson != null) {
                requestAwsJson.put("taxNo", permisson.getString("epinfo.number"));
                requestAwsJson.put("companyName", permisson.getString("epinfo.name"));
            }
            // The user id string is parsed as a long; a non-numeric id throws here, and the catch
            // block below handles it.
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(requestContext.getUserId()));
            requestAwsJson.put("name", userInfo.get("name"));
            requestAwsJson.put("phone", userInfo.get("phone"));
            requestAwsJson.put("email", userInfo.get("email"));
            requestAwsJson.put("language", requestContext.getLang().getLangTag());
            // 版本判断：存在发票云回调配置时为KDGALAXY，否则为CONSTELLATION
            Map<String, String> fpyCallbackConfig = ImcConfigUtil.getValue("fpyiv_conifg");
            if (fpyCallbackConfig != null && !fpyCallbackConfig.isEmpty()) {
                requestAwsJson.put("version", "KDGALAXY");
            } else {
                requestAwsJson.put("version", "CONSTELLATION");
            }
            // 环境取自配置
            requestAwsJson.put("env", ImcConfigUtil.getValue("aiCustomService","env"));
            // 侧边栏打开方式，未配置时为0
            String sidebar = ImcConfigUtil.getValue("sidebar","sidebar_open_mode");
            // Two keys are tried in order: sidebar_open_mode first, then open_mode. For example,
            // empty then "1" gives "1", and both empty gives "0".
            if (StringUtils.isEmpty(sidebar)) {
                sidebar = ImcConfigUtil.getValue("sidebar","open_mode");
            }
            requestAwsJson.put("sidebar", StringUtils.isEmpty(sidebar) ? "0" : sidebar);
            // MD5 hex of userId, tenantId and accountId joined with no separator, so the same user
            // in another tenant or account gets a different key.
            requestAwsJson.put("key", MD5.md5Hex(requestContext.getUserId() + requestContext.getTenantId() + requestContext.getAccountId()));
            requestAwsJson.put("productNo", "");
            List<Map<String, String>> infos = LicenseServiceHelper.getProductInfos();
            if (CollectionUtils.isNotEmpty(infos)) {
                // productNo stays "" unless a licence entry has this prodid and type "1"; the
                // first such entry supplies it.
                infos.stream().filter(info ->"36084V9AIOE0".equals(info.get("prodid")) && "1".equals(info.get("type"))).findFirst().ifPresent(info -> requestAwsJson.put("productNo", info.get("productNo")) );
            }
            // The same encrypt_key both encrypts the request body and is returned to the control
            // as customerKey.
            String enKey = awsConfig.getString("encrypt_key");
            String accessToken = awsFpyService.getAccessToken(awsConfig.getString("client_id"), awsConfig.getString("client_secret"));
            String body = awsFpyService.encrypt(requestAwsJson.toJSONString(), enKey);
            String url = awsFpyService.getBaseUrl() + AwsFpyConstant.getUrl("ai_send_info") + "?access_token=" + accessToken;
            JSONObject response = awsFpyService.postAppJson(url, body);
            // The reply's data is merged only when errcode is "0000". The four fixed entries below
            // are set whenever the calls above finished without throwing, whatever the reply said.
            if (response != null && !response.isEmpty() && "0000".equals(response.getString("errcode"))) {
                // 这里获取data里其他自定义的参数
                param.putAll(response.getJSONObject("data"));
            }
            param.put("errCode", "0000");
            param.put("eventKey","init");
            param.put("accessToken",accessToken);
            param.put("customerKey",enKey);
        } catch (Exception e) {
            // Failures are logged, not rethrown, so form binding goes on with whatever param
            // holds.
            LOGGER.error("智能客服失败" + e.getMessage(), e);
        }
        return param;
    }
}
