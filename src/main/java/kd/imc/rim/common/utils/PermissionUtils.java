/*
 * Checks the current user's permissions in the rim application against a form view's entity and
 * reads a related display switch. checkPermission stops the caller by throwing. getAllPermOrgs
 * asks which organizations grant a permission item. addTempFilePermission records in the shared
 * cache which entity and permission item a temporary file needs. genEnableNoPermBtnHide reads the
 * hide-button switch from the receipt parameters, where an organization-specific row takes
 * precedence.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 权限工具类：按当前用户、组织校验插件页面实体上的权限项
 */
public class PermissionUtils {

    /**
     * Application id passed with every permission query, so all checks here are scoped to the rim
     * app.
     */
    private static final String APP_ID = "rim";

    private PermissionUtils() {
    }

    /**
     * 无权限时抛出异常，调用方不再继续执行
     *
     * @param itemKey 触发校验的按钮
     */
    public static void checkPermission(AbstractFormPlugin plugin, RimPermItemEnum permItem, String itemKey) {
        RequestContext ctx = RequestContext.get();
        String entityId = plugin.getView().getEntityId();
        // The permission service returns 1 when access is granted; any other value raises the
        // exception.
        if (PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), APP_ID, entityId,
                permItem.getPermId()) != 1) {
            // The message names the permission item and the triggering button key, so the user can
            // tell which action was refused.
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”权限，不能执行该操作（%2$s）。",
                    "PermissionUtils_0", "imc-rim-formplugin"), permItem.getName(), itemKey));
        }
    }

    /** 当前用户有页面实体查看权限的组织 */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view, view.getEntityId(), RimPermItemEnum.ITEM_VIEW.getPermId());
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), APP_ID, entityId,
                permItemId);
    }

    /**
     * 临时文件的下载权限：有效期内（秒）持有该实体权限项的用户才可下载，记录在共享缓存中
     */
    public static void addTempFilePermission(String url, String entityId, String permItemId, int timeout) {
        // The cache key is the fixed prefix plus the url, and the value joins entity and
        // permission item with "/"; timeout is passed as the entry's lifetime in seconds.
        CacheHelper.put("rim_temp_file_perm_" + url, entityId + "/" + permItemId, timeout);
    }

    /**
     * 是否隐藏无权限的按钮：收票参数 noperm_btn_hide 为 1；按组织配置（类型 noperm_btn_hide，键为组织id）优先
     */
    public static boolean genEnableNoPermBtnHide(long orgId) {
        // An organization row wins even when it turns the feature off: an org value of "0" with a
        // global value of "1" gives false.
        String value = RimConfigUtils.getConfig("noperm_btn_hide", String.valueOf(orgId));
        if (value == null) {
            value = RimConfigUtils.getConfig("noperm_btn_hide");
        }
        // Only the exact string "1" enables hiding; a missing, empty or any other value gives
        // false.
        return "1".equals(value);
    }
}
