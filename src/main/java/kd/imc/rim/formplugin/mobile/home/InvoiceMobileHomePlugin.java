/*
 * Routes the mobile home page's events to operation services by key. Clicks use the control key,
 * confirm callbacks the callback id and closed callbacks the action id. Each event builds a new
 * service through newService, so no service state survives between events, and unknown keys are
 * ignored.
 */
package kd.imc.rim.formplugin.mobile.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.BackOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.ScanOperateService;

/**
 * 移动端发票助手首页：点击的按钮交给对应的操作服务，确认、关闭回调和扫码结果（自定义事件）也交给它
 */
public class InvoiceMobileHomePlugin extends AbstractMobFormPlugin {

    private static final String BACK = "back";

    private static final String SCAN = "scan";

    @Override
    public void registerListener(EventObject e) {
        // Only back and scan are registered, matching the two keys newService knows.
        addClickListeners(BACK, SCAN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 登记首页参数，子页面凭首页的pageId取
        FpzsMainService.getCustomParam(this);
    }

    @Override
    public void click(EventObject evt) {
        AbstractOperateService service = newService(((Control) evt.getSource()).getKey());
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Reaches a service only when the dialog was opened with back or scan as its callback id.
        AbstractOperateService service = newService(e.getCallBackId());
        if (service != null) {
            service.confirmCallBack(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        AbstractOperateService service = newService(e.getActionId());
        if (service != null) {
            service.closedCallBack(e);
        }
    }

    /**
     * 扫码结果由前端以自定义事件送回，发起的是发票扫码时交给扫码服务
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if ("invoice".equals(getPageCache().get("scanQRCodeType"))) {
            // The flag is removed before the scan service runs, so a later custom event is not
            // taken as an invoice scan unless the flag is set again.
            getPageCache().remove("scanQRCodeType");
            newService(SCAN).customEvent(e);
        }
    }

    private AbstractOperateService newService(String key) {
        if (BACK.equals(key)) {
            return new BackOperateService(key, this);
        }
        if (SCAN.equals(key)) {
            return new ScanOperateService(key, this);
        }
        // Any other key gives null, which each caller checks before use.
        return null;
    }
}
