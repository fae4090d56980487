/*
 * Sends a client command to the plugin's view with the caller-supplied callback address and open
 * type, so the front end can return to the calling application when the form closes.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票助手退出时回到调用方：由前端指令（key）打开调用方给的回调地址 closedCallBackUrl；
 * 打开方式 openType 为 2（从第三方应用跳入）时没有地址也由前端关闭跳入的页面
 */
public class OpenCloseCallBackUrlUtils {

    private OpenCloseCallBackUrlUtils() {
    }

    public static void openCloseCallBackUrl(AbstractFormPlugin plugin, String key, Map<String, Object> params) {
        Map<String, Object> args = new HashMap<>(4);
        // Entries missing from params are sent as null values, not left out.
        args.put("url", params.get("closedCallBackUrl"));
        args.put("openType", params.get("openType"));
        // key names the client command to run; the front end handles the url and openType
        // arguments.
        plugin.getView().executeClientCommand(key, args);
    }
}
