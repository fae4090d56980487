/*
 * Reads the shared platform parameters kept in the imc_config entity, where each row pairs a group
 * and key with a string value. One overload returns a whole group as a map, one reads a single
 * key, and the third adds a fallback value on top of the single-key read.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云公共参数（imc_config：分组、键、值）
 */
public class ImcConfigUtil {

    private ImcConfigUtil() {
    }

    /**
     * 分组下的全部参数，未配置时为空Map
     */
    public static Map<String, String> getValue(String group) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("imc_config", "key,value",
                new QFilter[]{new QFilter("group", "=", group)})) {
            // If a group has two rows with the same key, the later row from the query overwrites
            // the earlier one in the map.
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }

    public static String getValue(String group, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("imc_config", "value",
                new QFilter[]{new QFilter("group", "=", group), new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }

    public static String getValue(String group, String key, String defaultValue) {
        String value = getValue(group, key);
        // An empty string counts as unset here, so a row whose value is "" still yields the
        // default.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }
}
