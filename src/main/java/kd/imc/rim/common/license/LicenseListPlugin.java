/*
 * Runs the same license check as LicenseFormPlugin before a list opens, by calling its
 * package-level checkLicense.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 收票列表插件基类：打开前校验许可，未授权时取消打开并提示
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseFormPlugin.checkLicense(e);
    }
}
