/*
 * Saves one DynamicObject by wrapping it in a one-element array for SaveServiceHelper.save and
 * returns that call's result.
 */
package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单个数据的保存
 */
public class ImcSaveServiceHelper {

    private ImcSaveServiceHelper() {
    }

    public static Object[] save(DynamicObject dynamicObject) {
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
