package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * DynamicObject 工具类
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 基础资料或实体取主键，数值取其本身；空值和未保存的实体为0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return BigDecimalUtil.transDecimal(value).longValue();
    }

    /**
     * 字段值转Map：基础资料取主键，分录不转
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            map.put(e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return dynamicObjectToMap(obj);
    }

    public static String fieldToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
