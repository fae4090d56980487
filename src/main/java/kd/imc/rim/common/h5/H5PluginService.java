/*
 * Copies the shared parameters listed in COMMON_KEYS from one H5 page's parameters to the next
 * page's.
 */
package kd.imc.rim.common.h5;

import java.util.Map;

/**
 * H5采集页面的公共服务
 */
public class H5PluginService {

    /** 各H5页面之间传递的公共参数：首页、采集人、组织、来源、回调方式 */
    private static final String[] COMMON_KEYS = {"indexPageId", "userId", "userType", "rimUser", "orgId", "resource",
        "showAttach", "closedCallBackUrl", "openType"};

    private H5PluginService() {
    }

    /**
     * 把来源参数中的公共参数补到目标参数（目标已有的不覆盖）
     */
    public static void setCommonParam(Map<String, Object> param, Map<String, Object> source) {
        for (String key : COMMON_KEYS) {
            // Null values in source are skipped, and keys already in param are kept. For example,
            // param userId=1 stays when source has userId=2.
            if (source.get(key) != null) {
                param.putIfAbsent(key, source.get(key));
            }
        }
    }
}
