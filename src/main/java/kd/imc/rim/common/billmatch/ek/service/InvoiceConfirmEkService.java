package kd.imc.rim.common.billmatch.ek.service;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 开始匹配页面（确认匹配结果）的扩展服务
 */
public interface InvoiceConfirmEkService {

    /**
     * 工具栏按钮处理之前调用，返回false时页面不再处理该按钮；未扩展时不拦截任何按钮
     *
     * @param itemKey 按钮标识
     * @param plugin  开始匹配页面插件
     */
    default boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin) {
        return true;
    }
}
