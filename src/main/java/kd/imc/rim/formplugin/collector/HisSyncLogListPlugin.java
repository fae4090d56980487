/*
 * Drives the history-sync log list. It hides manual sync when the sync service reports that it is
 * off, lets selected log rows with status 0 be queued again, and opens the manual sync dialog.
 * Every toolbar action handled here first passes a permission check. Retry rewrites the selected
 * logs and restarts the sync service, and the dialog's close callback refreshes the list.
 */
package kd.imc.rim.formplugin.collector;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * 同步记录列表
 */
public class HisSyncLogListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // When sync is off, the addnew button is hidden and a notice is shown each time the list
        // opens.
        if (!InvoiceHisDataSyncService.needSync()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"addnew"});
            this.getView().showTipNotification(ResManager.loadKDString("当前系统未开启同步数据，请联系管理员确认。", "HisSyncLogListPlugin_0", "imc-rim-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("retry".equals(evt.getItemKey())) {
            // The permission check runs before any log is loaded or changed.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_FAIL_RETRY, "retry");

            ListSelectedRowCollection selectCollection = this.getSelectedRows();
            Object[] pks = selectCollection.getBillListSelectedRowCollection().getPrimaryKeyValues();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
            DynamicObject[] logList = BusinessDataServiceHelper.load(pks, mainEntityType);
            int count = 0;
            Set<String> set = new HashSet<>(8);
            for (DynamicObject log : logList) {
                String status = log.getString("status");
                String clientid = log.getString("clientid");
                String dataDate = log.getString("data_date");
                //校验status是否可以重置
                if ("0".equals(status)) {
                    //同一任务只重试一次即可
                    if (set.add(clientid + dataDate)) {
                        log.set("status", "2");
                        log.set("deal_times", 0);
                        log.set("start_time", null);
                        log.set("end_time", null);
                        log.set("page_no", 0);
                        log.set("msg", "");
                    }
                    // count includes status-0 logs skipped as duplicates, so it only decides
                    // whether to save and restart, not how many rows changed.
                    count++;
                }
            }
            if (count > 0) {
                // All loaded logs are saved, including those left unchanged, before the sync
                // service is started again.
                SaveServiceHelper.save(logList);
                InvoiceHisDataSyncService.start();
                BillList billlist = this.getControl("billlistap");
                billlist.refresh();
            }
        } else if ("addnew".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_MANUAL_SYNC, "addnew");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_his_sync");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id matches the check in closedCallBack, so the list refreshes once the
            // dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_his_sync");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if ("delete".equals(evt.getItemKey())) {
            // For delete and stop, this handler only checks the permission; it does nothing else
            // here.
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, "delete");
        } else if ("stop".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SYNC_STOP, "stop");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("rim_his_sync".equals(actionId)) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }

}
