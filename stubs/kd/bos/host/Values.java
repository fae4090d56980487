// Stand-in for the platform (host example): value conversions shared by the store, objects and model.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Values {
    private Values() {
    }

    /** The value a new object holds for a field, as the platform's defaults. */
    public static Object defaultValue(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return null;
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        Class<?> t = p.getPropertyType();
        if (t == String.class) {
            return "";
        }
        if (t == Long.class) {
            return 0L;
        }
        if (t == Integer.class) {
            return 0;
        }
        if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Converts a value to the field's type (ids stay ids for references; entries become collections). */
    public static Object convert(IDataEntityProperty p, Object v) {
        if (p == null || v == null) {
            return v;
        }
        if (p instanceof EntryProp) {
            return v;
        }
        if (p instanceof BasedataProp) {
            if (v instanceof DynamicObject || v instanceof Number) {
                return v;
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : Long.valueOf(s);
        }
        Class<?> t = p.getPropertyType();
        if (t == String.class) {
            if (v instanceof LocaleString) {
                return ((LocaleString) v).getLocaleValue();
            }
            if (v instanceof Date) {
                return formatDate((Date) v);
            }
            if (v instanceof Map || v instanceof Collection) {
                return JSON.toJSONString(v);
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (t == Long.class) {
            return v instanceof DynamicObject ? toLong(((DynamicObject) v).getPkValue()) : toLong(v);
        }
        if (t == Integer.class) {
            return (int) toLong(v);
        }
        if (t == BigDecimal.class) {
            return toDecimal(v);
        }
        if (t == Boolean.class) {
            return toBoolean(v);
        }
        if (t == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{11,}")) {
            return new Date(Long.parseLong(s));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "yyyy-MM"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** A printable view of an object: references as their ids, entries as arrays. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            json.put(e.getKey(), printable(e.getValue()));
        }
        return json;
    }

    public static Object printable(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }
}
