/*
 * Finds or creates a receipt user record in rim_user keyed by the external open id and returns its
 * id.
 */
package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票用户（rim_user）：外部系统的用户，以 openid 唯一标识
 */
public class RimUserService {

    private RimUserService() {
    }

    /**
     * 取 openid 对应的收票用户，没有则新建；返回其id
     */
    public static Long createRimUser(String userId, String resource, String userType, String openId, String name) {
        // The lookup uses openid alone, so for an existing user the other arguments are ignored
        // and the stored fields are not updated.
        DynamicObject exist = QueryServiceHelper.queryOne("rim_user", "id", new QFilter[]{new QFilter("openid", "=", openId)});
        if (exist != null) {
            return exist.getLong("id");
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("rim_user");
        user.set("user_id", userId);
        user.set("resource", resource);
        user.set("user_type", userType);
        user.set("openid", openId);
        user.set("name", name);
        // Creation time is set only on this path; existing users keep theirs.
        user.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{user});
        // The id is read from the object that was just saved.
        return user.getLong("id");
    }
}
