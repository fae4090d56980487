/*
 * Lets the user pick a value in the "match_status" field and, on OK, returns it as a String to the
 * parent page and closes. An empty choice shows a 2-second tip and leaves the dialog open.
 */
package kd.imc.rim.formplugin.billmatch;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 修改匹配状态插件
 */
public class ModifyMatchStatusPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            //修改的匹配状态
            String modifiedMatchStatus = (String) this.getModel().getValue("match_status");
            if (StringUtils.isEmpty(modifiedMatchStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的匹配状态", "BillMatchService_59", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            } else {
                //返回给父页面 匹配状态的key值
                this.getView().returnDataToParent(modifiedMatchStatus);
                this.getView().close();
            }
        }
    }

}
