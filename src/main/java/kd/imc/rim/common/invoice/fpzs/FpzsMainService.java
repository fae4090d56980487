/*
 * Shared helpers for the invoice-assistant pages. The parameters a page was opened with are cached
 * under its page id, so a child page can later read them by that id. From those parameters come
 * the collector identity and the business parameters saved with collected invoices.
 * getBusinessParam combines getUserId, getRimUser and the orgId and resource entries. getUser
 * resolves a platform user from an id, employee number, phone or email.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手（移动端、H5采集）首页公共服务：首页参数、采集人、采集业务参数
 */
public class FpzsMainService {

    /** 首页参数按页面id缓存的键后缀，子页面凭首页（父页面）的pageId取参数 */
    private static final String CUSTOM_PARAM_KEY = "_fpzs_custom_param";

    /**
     * Lifetime passed to the cache for page parameters: 7200 seconds, two hours.
     */
    private static final int CACHE_SECONDS = 7200;

    private FpzsMainService() {
    }

    /**
     * 页面打开时的参数（indexPageId、closedCallBackUrl、openType、userId、rimUser、orgId、resource …），顺带按页面id缓存
     */
    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        Map<String, Object> params = plugin.getView().getFormShowParameter().getCustomParams();
        // Stored as JSON text so getCustomParam(pageId) can rebuild the map; a later call for the
        // same page replaces the entry.
        CacheHelper.put(plugin.getView().getPageId() + CUSTOM_PARAM_KEY, JSON.toJSONString(params), CACHE_SECONDS);
        return params;
    }

    /**
     * 按页面id取该页面的参数，页面未登记时为空Map
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        String params = CacheHelper.get(pageId + CUSTOM_PARAM_KEY);
        // A new empty map is returned when nothing is cached, so callers can read it without a
        // null check.
        return StringUtils.isEmpty(params) ? new HashMap<>() : JSON.parseObject(params);
    }

    /**
     * 采集人（平台用户）：参数 userId；匿名的第三方用户（只有 rimUser）没有，其余取当前用户
     */
    public static Long getUserId(Map<String, Object> customParams) {
        Object userId = customParams.get("userId");
        if (userId != null && StringUtils.isNotEmpty(userId.toString())) {
            // Long.valueOf throws NumberFormatException when userId is not numeric.
            return Long.valueOf(userId.toString());
        }
        // Example: {rimUser: 88} with no userId gives null, while an empty map gives the current
        // user id.
        return getRimUser(customParams) == null ? RequestContext.get().getCurrUserId() : null;
    }

    /**
     * 第三方采集用户（rim 用户）id：参数 rimUser，没有时为null
     */
    public static Long getRimUser(Map<String, Object> customParams) {
        Object rimUser = customParams.get("rimUser");
        return rimUser == null || StringUtils.isEmpty(rimUser.toString()) ? null : Long.valueOf(rimUser.toString());
    }

    /**
     * 按用户类型找平台用户：1 用户id，2 工号，3 手机号，4 邮箱；返回（用户id，姓名），找不到返回null
     */
    public static Pair<String, String> getUser(String userId, String userType) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        QFilter filter;
        // A type other than 2, 3 or 4, null included, is read as a user id. That id must be all
        // digits; otherwise null is returned without a query.
        if ("2".equals(userType)) {
            filter = new QFilter("number", "=", userId);
        } else if ("3".equals(userType)) {
            filter = new QFilter("phone", "=", userId);
        } else if ("4".equals(userType)) {
            filter = new QFilter("email", "=", userId);
        } else if (userId.matches("\\d+")) {
            filter = new QFilter("id", "=", Long.valueOf(userId));
        } else {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{filter});
        // The id comes back as text in the pair, for example ("1001", name).
        return user == null ? null : Pair.of(user.getString("id"), user.getString("name"));
    }

    /**
     * 采集业务参数：采集人、组织、采集方式和来源，随发票一起保存
     */
    public static JSONObject getBusinessParam(Map<String, Object> indexInfo, String collectTypeCode) {
        JSONObject businessParam = new JSONObject();
        businessParam.put("userId", getUserId(indexInfo));
        businessParam.put("rimUser", getRimUser(indexInfo));
        Object orgId = indexInfo.get("orgId");
        // A missing orgId falls back to the current request's organisation; a present one is
        // parsed as a Long.
        businessParam.put("orgId", orgId == null ? RequestContext.get().getOrgId() : Long.valueOf(orgId.toString()));
        businessParam.put("collectType", collectTypeCode);
        businessParam.put("resource", indexInfo.get("resource"));
        return businessParam;
    }
}
