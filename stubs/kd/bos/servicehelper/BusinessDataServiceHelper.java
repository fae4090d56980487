// Stand-in for the platform API (kd.bos): loads full objects (references and entries) from the store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored in this stub, so every field loads; the platform loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.load(entity, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.loadByIds(Store.entity(type.getName()), Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = Store.loadByIds(Store.entity(entity), Arrays.asList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = Store.load(entity, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub has no cache: each call reads the store afresh, whereas the platform may serve
     * these from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entity, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.loadByIds(Store.entity(entity), Arrays.asList(pks))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.entity(entity));
    }
}
