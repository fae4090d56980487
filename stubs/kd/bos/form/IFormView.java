// Stand-in for the platform API (kd.bos): an open page; the host's view records what the plug-in asks of it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int millis);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void setVisible(Boolean visible, String... keys);

    <T extends Control> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    String getPageId();

    String getEntityId();

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);
}
