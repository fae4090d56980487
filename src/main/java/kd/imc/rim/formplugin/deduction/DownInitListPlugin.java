/*
 * Manages download-initialization configurations (entity rim_down_init) from a list view. Enable
 * and disable flip the usestate of the selected rows; new and delete only run a permission check
 * here. An upload takes exactly one selected configuration and sends the uploaded Excel URLs and
 * that configuration's userorg entries to UnzipAndAnalysisExcelService. The returned batch numbers
 * are put in the page cache, so afterUpload must run before confirmCallBack can open the imported
 * records filtered by those batches.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.download.excel.UnzipAndAnalysisExcelService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * description: 下载初始化
 */
public class DownInitListPlugin extends LicenseListPlugin implements UploadListener {

    /**
     * Toolbar item keys that itemClick compares against to route to updateUseState(true) or
     * updateUseState(false).
     */
    private static final String ITEM_ENABLE = "enable";
    private static final String ITEM_DISABLE = "disable";
    /**
     * Key of the close item that afterCreateNewData hides.
     */
    private static final String toolBarExit = "tblclose";
    /**
     * Page cache key that carries the comma-separated batch numbers from afterUpload to
     * confirmCallBack.
     */
    private static final String BATCH_NO_CACHE = "batch_no_cache";

    @Override
    public void registerListener(EventObject e) {
        // Registering on the toolbarap toolbar is what makes this class receive afterUpload for
        // uploads started from that toolbar.
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the close item each time new data is created for the list.
        ViewUtil.hideToolbar(this, new String[]{toolBarExit});
    }

    @Override
    public void itemClick(ItemClickEvent args) {
        String key = args.getItemKey();
        if (ITEM_ENABLE.equals(key)) {
            // The permission check runs before updateUseState, so the state change comes only
            // after the check.
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_ENABLE, "enable");
            updateUseState(true);
        } else if (ITEM_DISABLE.equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DISABLE, "disable");
            updateUseState(false);
        } else if ("tblnew".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_NEW, "tblnew");
        } else if ("tbldel".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, "tbldel");
        }
    }

    @Override
    public void afterUpload(final UploadEvent args) {
        // Checks the upload permission item, passing "export" as the operation key.
        PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_UPLOAD, "export");
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        Object[] pks = selectCollection.getPrimaryKeyValues();
        //选择配置
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条配置", "DownInitListPlugin_23", "imc-rim-formplugin",
                    new Object[0]), 2000);
            return;
        }
        // Exactly one row is required because only pks[0] is loaded below; for example, two
        // selected configurations stop here with a tip.
        if (pks.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据配置。", "DownInitListPlugin_24", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Object[] urls = args.getUrls();
        //上传excel文件
        if (ObjectUtils.isEmpty(urls)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择税局发票Excel文件。", "DownInitListPlugin_28", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // Loads the full configuration so its userorg entry rows can be passed to the Excel
        // analysis.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pks[0], EntityMetadataCache.getDataEntityType("rim_down_init"));
        DynamicObjectCollection userorgs = dynamicObject.getDynamicObjectCollection("userorg");
        JSONObject result = UnzipAndAnalysisExcelService.analysisExcel(urls, userorgs);
        // The analysis result gives total rows, success count, an error message, and a
        // comma-separated batch number string.
        int total = result.getIntValue("total");
        int success = result.getIntValue("success");
        int successNum = result.getIntValue("successNum");
        String message = result.getString("message");
        String batchNos = result.getString("batchNos");
        // The cache is written before the success check, so a new upload always replaces the batch
        // numbers of any earlier upload on this page.
        getPageCache().put(BATCH_NO_CACHE, batchNos);
        // A success count of zero means nothing was imported. The message is split on
        // ViewUtil.LINE_SEPARATOR: a single line is shown as a tip, and several lines are shown as
        // one warning entry each in an operation result.
        if (success == 0) {
            String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
            //一条失败信息显示是tips
            if (messages.length == 1) {
                getView().showTipNotification(message);
            } else {
                // Sets the show type to modal before the operation result is shown.
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(Boolean.FALSE);
                operationResult.setMessage("");
                for (String msg : messages) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Warning);
                    errorInfo.setMessage(msg);
                    errorInfo.setTitle(ResManager.loadKDString("导入发票文件", "DownInitListPlugin_25", "imc-rim-formplugin", new Object[0]));
                    operationResult.addErrorInfo(errorInfo);
                }
                operationResult.setShowMessage(false);
                operationResult.setBillCount(total);
                // Here success is 0, so the success id list is empty and the result reports total
                // bills with none succeeded.
                List<Object> successPkIds = new ArrayList<>(success);
                operationResult.setSuccessPkIds(successPkIds);
                getView().showOperationResult(operationResult, ResManager.loadKDString("导入发票文件", "DownInitListPlugin_25", "imc-rim-formplugin", new Object[0]));
            }
        } else {
            // Relabels the Cancel and Yes buttons; Yes, labelled view details, is what
            // confirmCallBack reacts to through the show_result id.
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DownInitListPlugin_26", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看详情", "DownInitListPlugin_27", "imc-rim-formplugin", new Object[0]));
            // The failure count is derived as total minus success; for example, total 10 and
            // success 7 gives "10 bills, 7 succeeded, 3 failed".
            getView().showConfirm(String.format(ResManager.loadKDString("共%1$s条单据，导入发票文件成功%2$s条，失败%3$s条", "DownInitListPlugin_22", "imc-rim-formplugin",
                            new Object[0]), total, success, (total - success)),
                    message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(
                            "show_result"), btnNameMaps);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on the upload confirm box and only when the user pressed Yes.
        if ("show_result".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String batchNos = this.getPageCache().get(BATCH_NO_CACHE);
            // With no cached batch numbers, nothing is opened.
            if (StringUtils.isNotEmpty(batchNos)) {
                ListShowParameter showParameter = new ListShowParameter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("rim_down_account_layout");
                List<QFilter> filters = Lists.newArrayList();
                // Splits the cached string on commas, so "B1,B2" filters batch_no in (B1, B2).
                filters.add(new QFilter("batch_no", "in", batchNos.split(",")));
                listFilterParameter.setQFilters(filters);
                showParameter.setCloseCallBack(new CloseCallBack(this, "rim_down_account"));
                showParameter.setListFilterParameter(listFilterParameter);
                // Opens the rim_down_account_layout list in a new main tab, with close callback id
                // rim_down_account.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Switches the selected configurations to useState. Rows already in the target state are
     * dropped first. When enabling, each remaining row must pass DeductionUtils.checkTaxStatus on
     * the taxpayer numbers of its userorg entries; disabling has no such check. Passing rows are
     * saved, a summary is shown, and the list is refreshed.
     */
    private void updateUseState(boolean useState) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownInitListPlugin_29", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Queries only id and usestate to decide which selected rows actually change state.
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_init", "id,usestate", new QFilter[]{filte});
        Iterator iterator = initCollection.iterator();

        // Removes rows already in the target state; for example, enabling A (enabled) and B
        // (disabled) leaves only B.
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) iterator.next();
            boolean usestate = dynamicObject.getBoolean("usestate");
            if (useState) {
                if (usestate) {
                    iterator.remove();
                }
            } else if (!usestate) {
                iterator.remove();
            }
        }

        // If every selected row was already in the target state, a tip asks for rows in the
        // opposite state and nothing is saved.
        if (CollectionUtils.isEmpty(initCollection)) {
            if (useState) {
                getView().showTipNotification(ResManager.loadKDString("请先选择已禁用的数据。", "DownInitListPlugin_30", "imc-rim-formplugin", new Object[0]), 2000);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择已启用的数据。", "DownInitListPlugin_31", "imc-rim-formplugin", new Object[0]), 2000);
            }
        } else {
            // The query rows carry only id and usestate, so full objects are loaded to read their
            // userorg entries and to save them.
            Object[] idList = initCollection.stream().map(s -> s.get("id")).toArray();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList,
                    EntityMetadataCache.getDataEntityType("rim_down_init"));
            List<DynamicObject> updateList = Lists.newArrayList();
            StringBuilder msg = new StringBuilder();
            for (DynamicObject object : dynamicObjects) {
                DynamicObjectCollection userorg = object.getDynamicObjectCollection("userorg");
                List<String> taxNos = userorg.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.toList());
                if (useState) {
                    // msg is passed to the check together with the configuration name, and its
                    // text becomes the message of the summary shown below.
                    if (DeductionUtils.checkTaxStatus(taxNos, msg, object.getString("name"))) {
                        object.set("usestate", useState);
                        // modifydate is stamped only on rows that are actually changed.
                        object.set("modifydate", new Date());
                        updateList.add(object);
                    }
                } else {
                    object.set("usestate", useState);
                    object.set("modifydate", new Date());
                    updateList.add(object);
                }
            }
            // Save runs only when at least one row passed, so a batch where every row fails the
            // check writes nothing.
            if (!CollectionUtils.isEmpty(updateList)) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
            String title = ResManager.loadKDString("启用", "DownInitListPlugin_33", "imc-rim-formplugin",
                    new Object[0]);
            if (useState == false) {
                title = ResManager.loadKDString("禁用", "DownInitListPlugin_34", "imc-rim-formplugin",
                        new Object[0]);
            }
            // Successes are the rows saved and failures are the loaded rows that were not. For
            // example, 3 loaded with 2 passing gives 2 and 1. When disabling, the failure count is
            // always 0.
            ViewUtil.showMessage(this, title, msg.toString(), updateList.size(), dynamicObjects.length - updateList.size());
            // Refreshes the list so the new usestate values are visible.
            billList.refresh();
        }
    }

}
