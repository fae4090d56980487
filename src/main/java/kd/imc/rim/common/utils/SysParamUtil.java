/*
 * Reads a receipt system parameter for an organization from rim_sys_param, falling back to the
 * all-organization row stored under org 0.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收票系统参数（rim_sys_param：org 组织，0 表示全部组织；key 参数；value 值）
 */
public class SysParamUtil {

    private SysParamUtil() {
    }

    /** 组织的参数值，组织未设置时取全部组织的值，都未设置为null */
    public static Object getParamValue(long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("rim_sys_param", "value", new QFilter[]{
            new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        // A row for the organization wins even if its value is empty; the org 0 row is queried
        // only when no such row exists.
        if (param == null) {
            param = QueryServiceHelper.queryOne("rim_sys_param", "value", new QFilter[]{
                new QFilter("key", "=", key), new QFilter("org", "=", 0L)});
        }
        // The stored value is returned as a plain Object, so callers convert it to the type they
        // expect.
        return param == null ? null : param.get("value");
    }
}
