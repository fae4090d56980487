/*
 * Stops a form from opening when the app and business object have no license. preOpenForm hands
 * the event to the package-level checkLicense, which LicenseListPlugin also calls, so forms and
 * lists share one check and one message.
 */
package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 收票表单插件基类：打开前校验许可，未授权时取消打开并提示
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    private static final String APP_ID = "rim";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        checkLicense(e);
    }

    /**
     * 按应用和表单（列表取其单据）校验许可，未授权则取消打开
     */
    static void checkLicense(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        // Uses "rim" when the show parameter carries no app id.
        String appId = StringUtils.isEmpty(parameter.getAppId()) ? APP_ID : parameter.getAppId();
        // For a list, the check uses the bill form the list shows, not the list form.
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(appId, formId);
        if (!result.getHasLicense()) {
            // Cancelling the event keeps the form closed; the message adds the license service's
            // own text.
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("产品未授权，无法使用该功能：%s",
                    "LicenseFormPlugin_0", "imc-rim-formplugin"), result.getMsg()));
        }
    }
}
