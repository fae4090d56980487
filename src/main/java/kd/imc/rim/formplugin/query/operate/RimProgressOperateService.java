/*
 * Opens the modal progress window for a background task and reports the task's outcome when the
 * window closes. The caller must first put the task key in the page cache under
 * RIM_PROGRESS_WINDOW. operate passes that key to the window. closedCallBack looks the result up
 * in CacheHelper and either shows and removes it or shows a still-processing tip. In both cases
 * the list selection is cleared and the list refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 进度窗口：后台任务的结果缓存在页面缓存 rim_progress_window 指向的键下；关闭窗口后显示结果并刷新列表
 */
public class RimProgressOperateService extends InvoiceOperateService {

    public RimProgressOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RIM_PROGRESS_WINDOW);
        showParameter.setCustomParam("taskKey", plugin.getPageCache().get(RIM_PROGRESS_WINDOW));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is RIM_PROGRESS_WINDOW whatever type this service was built with.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, RIM_PROGRESS_WINDOW));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String taskKey = plugin.getPageCache().get(RIM_PROGRESS_WINDOW);
        // With no key in the page cache, the task is reported as still processing.
        String result = taskKey == null ? null : CacheHelper.get(taskKey);
        if (StringUtils.isEmpty(result)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("任务仍在处理中，请稍后刷新查看结果。",
                    "RimProgressOperateService_0", "imc-rim-formplugin"), 2000);
        } else {
            plugin.getView().showMessage(ResManager.loadKDString("处理结果", "RimProgressOperateService_1", "imc-rim-formplugin"),
                    result, MessageTypes.Default);
            // Removing the result after showing it means a later closing with the same key reports
            // still processing.
            CacheHelper.remove(taskKey);
        }
        BillList billlist = plugin.getControl("billlistap");
        // Runs in both branches, so rows already saved by an unfinished task appear after the
        // refresh.
        billlist.clearSelection();
        billlist.refresh();
    }
}
