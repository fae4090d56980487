// Stand-in for the platform API (kd.bos): a typed property bag (one row of an entity, an entry or a query).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                values.put(p.getName(), p instanceof EntryProp ? new DynamicObjectCollection(
                        ((EntryProp) p).getDynamicCollectionItemPropertyType()) : Values.defaultValue(p));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values by field name (entries as collections, references as objects or ids). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
            return null;
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p == null && type != null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // "x_id" reads the id of the base data that x refers to
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((EntryProp) p).getDynamicCollectionItemPropertyType());
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    /** A reference kept as an id is loaded on first read. */
    private Object resolve(String name) {
        Object v = values.get(name);
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            long id = Values.toLong(v);
            DynamicObject ref = id == 0L ? null : kd.bos.host.Store.loadReference(((BasedataProp) p).getBaseEntityId(), id);
            values.put(name, ref);
            return ref;
        }
        if (p instanceof MuliLangTextProp && v != null && !(v instanceof LocaleString)) {
            OrmLocaleValue lv = new OrmLocaleValue(v.toString());
            values.put(name, lv);
            return lv;
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        values.put(name, Values.convert(p, value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof Map || v instanceof java.util.List) {
            return JSON.toJSONString(v);
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    /** Null only when the field was explicitly set to null (new objects hold zero). */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Values.toDecimal(v);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        values.put(name, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return Values.toJson(this).toJSONString();
    }
}
