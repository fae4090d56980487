/*
 * Handles the get_result toolbar button on the bill-match log list. After the permission check it
 * reads the selected rows, loads them as rim_bill_match_log records, keeps only those whose
 * handle_status is "0", and passes them with the current request context to
 * BillMatchGetResultService. Each early exit shows a tip notification instead: nothing selected,
 * more than 500 rows, no records loaded, or none still in status "0". A final success message
 * tells the user that results arrive asynchronously and the page must be refreshed.
 */
package kd.imc.rim.formplugin.billmatch.log;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.billmatch.task.BillMatchGetResultService;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * @Description 自动勾选日志列表页面插件
 **/
public class BillMatchLogListPlugin extends LicenseListPlugin {

    private static Log LOGGER = LogFactory.getLog(BillMatchLogListPlugin.class);

    /**
     * Item key of the toolbar button, also passed as the permission item to the check.
     */
    private static String GET_RESULT = "get_result";

    @Override
    public void registerListener(EventObject e) {
        // Only delegates to the parent; this plugin adds no listeners of its own.
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Other item keys are ignored by this handler.
        if (GET_RESULT.equals(key)) {
            // The permission check runs before getMatchResult, so the selection is read only after
            // it.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_LOG, GET_RESULT);
            getMatchResult();
        }
    }
    
    /**
     * 收匹配结果
     */
    private void getMatchResult(){
        // "billlistap" is the list control whose selected rows are processed.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection logCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(logCollection)) {
            getView().showTipNotification(
                ResManager.loadKDString("请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // The cap is inclusive: 500 selected rows go through, while 501 show the tip and nothing
        // is loaded.
        if (logCollection.size() > 500) {
            getView().showTipNotification(ResManager
                .loadKDString("单次最多可手工重试任务数量500。", "SelectLogListPlugin_26", "imc-rim-formplugin"), 2000);
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_bill_match_log");
        // Full records are loaded by the selected primary keys, and an empty result is handled
        // just below.
        DynamicObject[] matchLogs = BusinessDataServiceHelper.load(logCollection.getPrimaryKeyValues(), mainEntityType);
        if (ArrayUtils.isEmpty(matchLogs)) {
            getView().showTipNotification(ResManager.loadKDString("不存在对应的数据", "BillMatchLogListPlugin_1", "imc-rim-formplugin"));
            return;
        }
        // 手工重试任务只针对处理中的数据
        List<DynamicObject> dynamicObjects = Arrays.stream(matchLogs).filter(t->"0".equals(t.getString("handle_status"))).collect(
            Collectors.toList());
        // For example, three loaded logs with statuses "0", "1" and "0" pass two logs on, while a
        // selection with no "0" status shows this tip.
        if (CollectionUtils.isEmpty(dynamicObjects)){
            getView().showTipNotification(ResManager.loadKDString("所选数据不存在处理中的任务", "BillMatchLogListPlugin_2", "imc-rim-formplugin"));
            return;
        }
        BillMatchGetResultService service = new BillMatchGetResultService();
        // The filtered list is copied into an array of exactly its size before being handed to the
        // service.
        service.dealBillMatchLog(RequestContext.get(), dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        // Shown right after the service call returns, and the text tells the user to refresh
        // later.
        getView().showSuccessNotification(ResManager.loadKDString("正在异步获取匹配结果，请稍后刷新页面查看结果", "BillMatchLogListPlugin_0", "imc-rim-formplugin"));
    }

}
