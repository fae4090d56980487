/*
 * Reads receipt parameters from the rim_config entity, where each row pairs a type and key with a
 * string value; the single-key overload uses the default type rim_config. The numeric and flag
 * readers build on getConfig, so each call runs one query.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收票参数（rim_config：类型、键、值）
 */
public class RimConfigUtils {

    /**
     * Type used by getConfig(key) and isUnitTest; PermissionUtils relies on it for the global
     * noperm_btn_hide switch.
     */
    private static final String DEFAULT_TYPE = "rim_config";

    private RimConfigUtils() {
    }

    public static String getConfig(String key) {
        return getConfig(DEFAULT_TYPE, key);
    }

    /**
     * 取参数值，未配置返回null
     */
    public static String getConfig(String type, String key) {
        DynamicObject config = QueryServiceHelper.queryOne("rim_config", "value",
                new QFilter[]{new QFilter("type", "=", type), new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 取整数参数，未配置或不是正整数时返回默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String type, String key) {
        // The stored string is converted through BigDecimalUtil and then to an int; for example,
        // "50" gives 50.
        int value = BigDecimalUtil.transDecimal(getConfig(type, key)).intValue();
        // Zero and negative values fall back to the default; for example, "0" with default 7 gives
        // 7.
        return value < 1 ? defaultValue : value;
    }

    /**
     * 是否单元测试环境（rim_config.unit_test = 1）
     */
    public static boolean isUnitTest() {
        // Only the exact string "1" under the default type marks a unit-test environment.
        return "1".equals(getConfig("unit_test"));
    }
}
