// Stand-in for the platform API (kd.bos): a toolbar; a click on an item goes to its item-click listeners and runs its operation.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BadgeInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    public Toolbar(String key, FormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        view.addListener("itemClick", key, listener);
    }

    public void addUploadListener(UploadListener listener) {
        view.addListener("upload", key, listener);
    }

    /** Clicks an item from code: the listeners get the event as if the user clicked it. */
    public void itemClick(String itemKey, String operationKey) {
        record("itemClick " + itemKey);
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        List<Object> listeners = view.getListeners("itemClick", key);
        if (listeners.isEmpty() && view.getPlugin() != null) {
            listeners.add(view.getPlugin());
        }
        for (Object l : listeners) {
            ((ItemClickListener) l).itemClick(evt);
        }
        // an item bound to an operation runs it: before (may be cancelled), then after with success
        AbstractFormPlugin plugin = view.getPlugin();
        // The stub runs no operation here: it raises the before and after events directly and
        // always reports success, whereas on the platform the operation itself runs and its result
        // can be a failure.
        if (operationKey != null && !operationKey.isEmpty() && plugin != null) {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
            plugin.beforeDoOperation(before);
            if (!before.isCancel()) {
                OperationResult result = new OperationResult();
                result.setSuccess(true);
                plugin.afterDoOperation(new AfterDoOperationEventArgs(view, operationKey, result));
            }
        }
    }

    public void setBadgeInfo(String itemKey, BadgeInfo badge) {
        record("badge " + itemKey + ": " + badge.getCount());
    }

    public void addControls(List<Map<String, Object>> items) {
        StringBuilder sb = new StringBuilder("items:");
        for (Map<String, Object> item : items) {
            sb.append(' ').append(item.get("key"));
            Object sub = item.get("items");
            if (sub instanceof List && !((List<?>) sub).isEmpty()) {
                sb.append('[');
                for (Object s : (List<?>) sub) {
                    sb.append(((Map<?, ?>) s).get("key")).append(' ');
                }
                sb.setLength(sb.length() - 1);
                sb.append(']');
            }
        }
        record(sb.toString());
    }
}
