// Stand-in for the platform (host example): a page that prints, one line each, what the plug-in asks of it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Controls;
import kd.bos.host.FormModel;
import kd.bos.host.Recorder;
import kd.bos.list.ListShowParameter;

public class FormView implements IBillView {
    private final String formId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> controlTypes = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, Map<String, List<String>>> operationColumns = new HashMap<>();
    private FormView parentView;
    private AbstractFormPlugin plugin;
    private ConfirmCallBackListener lastConfirm;
    private Object returnData;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.formId = showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null
                ? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
        this.model = new FormModel(formId);
    }

    protected void record(String text) {
        Recorder.line("[" + formId + "] " + text);
    }

    protected static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    // --------------------------------------------------------- host side

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        model.setPlugin(plugin);
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setParentView(FormView parentView) {
        this.parentView = parentView;
    }

    /** Names the control class for a key (overrides the defaults). */
    public void setControlType(String key, String simpleClassName) {
        controlTypes.put(key, simpleClassName);
    }

    /** Remembers a listener a plug-in put on a control (kind: click, itemClick, upload, treeNode …). */
    public void addListener(String kind, String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** An operation column of a grid and the operation keys of its links (page metadata given by the run). */
    public void setOperationColumn(String grid, String column, List<String> operationKeys) {
        operationColumns.computeIfAbsent(grid, k -> new java.util.LinkedHashMap<>()).put(column, operationKeys);
    }

    /**
     * Packs the grids' operation columns as the page shows them: each row's links go to the grid's package-data
     * listeners, which may hide or lock them; the links are printed per row.
     */
    public void packGrids() {
        for (Map.Entry<String, Map<String, List<String>>> grid : operationColumns.entrySet()) {
            List<Object> gridListeners = getListeners("packageData", grid.getKey());
            kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(grid.getKey());
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<String, List<String>> column : grid.getValue().entrySet()) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    for (String key : column.getValue()) {
                        items.add(new kd.bos.form.operatecol.OperationColItem(key));
                    }
                    kd.bos.form.events.PackageDataEvent evt = new kd.bos.form.events.PackageDataEvent(
                            new kd.bos.form.control.OperationColumn(column.getKey(), this), rows.get(i), items);
                    for (Object l : gridListeners) {
                        ((kd.bos.form.events.PackageDataListener) l).packageData(evt);
                    }
                    StringBuilder sb = new StringBuilder(grid.getKey() + " row " + i + " " + column.getKey() + ":");
                    for (kd.bos.form.operatecol.OperationColItem item : items) {
                        sb.append(' ').append(item.getOperationKey()).append(item.isVisible() ? "" : " hidden")
                                .append(item.isLocked() ? " locked" : "");
                    }
                    record(sb.toString());
                }
            }
        }
    }

    public List<Object> getListeners(String kind, String key) {
        List<Object> list = listeners.get(kind + ":" + key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public ConfirmCallBackListener getLastConfirm() {
        return lastConfirm;
    }

    // --------------------------------------------------------- IFormView

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int millis) {
        // The millis argument is ignored, so this records the tip exactly as the one-argument call
        // does; the platform uses it as how long the tip stays on screen.
        record("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int millis) {
        // The millis argument is ignored here too, so the success notice is recorded like the
        // one-argument call; the platform uses it as how long the notice stays on screen.
        record("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("message: " + msg + (detail == null ? "" : " | detail: " + detail));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        lastConfirm = listener;
        record("confirm[" + (listener == null ? "" : listener.getCallBackId()) + "] " + options + ": " + msg
                + (detail == null || detail.isEmpty() ? "" : " | detail: " + detail)
                + (btnNames == null ? "" : " | buttons: " + btnNames));
    }

    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        StringBuilder sb = new StringBuilder("showForm ").append(p.getFormId());
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            sb.append(" billFormId=").append(lp.getBillFormId()).append(" filters=").append(lp.getListFilterParameter());
        }
        if (p instanceof BillShowParameter) {
            sb.append(" pk=").append(((BillShowParameter) p).getPkId()).append(' ').append(((BillShowParameter) p).getStatus());
        }
        sb.append(' ').append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            sb.append(" in ").append(p.getOpenStyle().getTargetKey());
        }
        if (p.getCaption() != null) {
            sb.append(" caption=").append(p.getCaption());
        }
        CloseCallBack cb = p.getCloseCallBack();
        if (cb != null) {
            sb.append(" callback=").append(cb.getActionId());
        }
        if (!p.getCustomParams().isEmpty()) {
            sb.append(" params=").append(json(p.getCustomParams()));
        }
        record(sb.toString());
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder sb = new StringBuilder("operationResult");
        if (title != null) {
            sb.append(" ").append(title);
        }
        sb.append(": success=").append(result.isSuccess());
        if (result.getMessage() != null) {
            sb.append(" message=").append(result.getMessage());
        }
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            sb.append(" | ").append(e.getLevel()).append(' ').append(e.getTitle() == null ? "" : e.getTitle() + ": ")
                    .append(e.getMessage());
        }
        record(sb.toString());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible(" + visible + "): " + String.join(",", keys));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Controls.create(key, controlTypes.get(key), this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormModel getFormModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent: " + (data instanceof String ? data : json(data)));
    }

    /** Closing tells the parent page's callback, with the data returned, as the platform does. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        record("close");
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parentView != null && cb != null) {
            Object target = cb.getPlugin() instanceof AbstractFormPlugin ? cb.getPlugin() : parentView.getPlugin();
            ((AbstractFormPlugin) target).closedCallBack(new ClosedCallBackEvent(parentView, cb.getActionId(), returnData));
        }
    }

    @Override
    public void openUrl(String url) {
        record("openUrl: " + url);
    }

    @Override
    public void updateView() {
        record("updateView");
        packGrids();
    }

    @Override
    public void updateView(String key) {
        record("updateView " + key);
        if (operationColumns.containsKey(key)) {
            packGrids();
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata " + key + ": " + json(metadata));
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        record("clientCommand " + command + " " + json(args));
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        record("billStatus " + status);
    }
}
