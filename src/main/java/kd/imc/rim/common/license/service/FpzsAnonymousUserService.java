/*
 * Adds an eventCode, the MD5 of the opener's page id, to a child page's parameters so the child
 * can be matched to the page that opened it.
 */
package kd.imc.rim.common.license.service;

import java.util.Map;

import kd.imc.rim.common.utils.MD5;

/**
 * 发票助手匿名（第三方）用户：子页面凭事件码认出发起它的首页
 */
public class FpzsAnonymousUserService {

    private FpzsAnonymousUserService() {
    }

    /**
     * 给要打开的子页面参数加上发起页面的事件码 eventCode（页面id的MD5）
     */
    public static void addEventCode(Map<String, Object> customParams, String pageId) {
        // The same pageId always gives the same code; an existing eventCode entry is replaced.
        customParams.put("eventCode", MD5.md5Hex(pageId));
    }
}
