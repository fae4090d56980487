/*
 * Wraps common view actions for form plugins: plain and summary messages, modal dialogs with close
 * callbacks, and hiding toolbar items. The summary overloads lead into the IFormView version,
 * which chooses between a success notification and a message box with counts.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具类：提示、结果汇总、弹窗、隐藏按钮
 */
public class ViewUtil {

    /** 多行提示信息的行分隔符 */
    public static final String LINE_SEPARATOR = "\n";

    private ViewUtil() {
    }

    public static void showMessage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showMessage(message);
    }

    /**
     * 操作结果汇总：标题和成功、失败条数，逐行的明细信息
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successCount,
                                   int failCount) {
        // Passes no success message, so this overload always shows the counted summary.
        showMessage(plugin.getView(), title, message, successCount, failCount, true, null);
    }

    /**
     * 操作结果汇总；全部成功且没有明细时，有成功提示则只提示成功
     *
     * @param showCount 调用方都为true：标题后显示成功、失败条数
     */
    public static void showMessage(IFormView view, String title, String message, Integer successNum, Integer failNum,
                                   boolean showCount, String successMsg) {
        // A null count is treated as zero.
        int fail = failNum == null ? 0 : failNum;
        // The short success notification replaces the summary only when nothing failed, there is
        // no detail text and a success message is given.
        if (fail == 0 && StringUtils.isEmpty(message) && StringUtils.isNotEmpty(successMsg)) {
            view.showSuccessNotification(successMsg);
            return;
        }
        // Example: title "Import" with 3 successes and 1 failure gives "Import" followed by the
        // localized counts 3 and 1; a null title leaves only the counts.
        String head = (title == null ? "" : title) + String.format(ResManager.loadKDString("：成功%1$s条，失败%2$s条。",
                "ViewUtil_0", "imc-rim-formplugin"), successNum == null ? 0 : successNum, fail);
        // The detail text appears as the message body under the head line.
        view.showMessage(head, message, MessageTypes.Default);
    }

    /**
     * 以对话框打开表单，关闭时回调 plugin 的 closedCallBack（actionId 为 closeCallBackActionId）
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams,
                                  String formId, String closeCallBackActionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (customParams != null) {
            // Entries are copied into the parameter's own map, so later changes to customParams do
            // not reach the dialog.
            parameter.getCustomParams().putAll(customParams);
        }
        // Modal, so the user must close the dialog before going back to the calling form.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, control goes to the plugin's closedCallBack with this action id, which lets
        // one plugin tell several dialogs apart.
        parameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackActionId));
        plugin.getView().showForm(parameter);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, String formId,
                                  String closeCallBackActionId) {
        openDialog(plugin, caption, null, formId, closeCallBackActionId);
    }

    public static void hideToolbar(AbstractFormPlugin plugin, String[] itemKeys) {
        // Hides all the listed controls in one call.
        plugin.getView().setVisible(Boolean.FALSE, itemKeys);
    }
}
