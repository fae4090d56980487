/*
 * Reuses DeductSelectLoginOperateService unchanged under its own class with the same two
 * constructors, so confirming pre-selected invoices goes through the same login loop and chunked
 * submission.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 预勾选确认：登录后把页面缓存中各税号的预勾选发票提交税局勾选
 */
public class ReadySelectConfirmLoginOperateService extends DeductSelectLoginOperateService {

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    /**
     * showResult is passed through to replace the default result display at the end of the login
     * loop.
     */
    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin,
                                                 Consumer<String> showResult) {
        super(type, currentOrgId, plugin, showResult);
    }
}
