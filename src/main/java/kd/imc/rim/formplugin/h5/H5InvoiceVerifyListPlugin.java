/*
 * Mobile form plugin that shows two card lists of invoices handed over by the opening page: those
 * that passed the import rules and those filtered out. On new data, init fills both lists from the
 * custom parameters. A row click or an operation button opens a detail or operation sub-form and
 * stores the clicked entry, row and operation key in the page cache. closedCallBack reads those
 * keys back to remove the row through deleteCurrentInvoice, which also updates the parent's cached
 * import list and the selected list. The import and cancel buttons return a key to the parent, and
 * a progress bar refreshes the invoice class column of whichever list was last clicked.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.OperateType;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class H5InvoiceVerifyListPlugin extends AbstractMobFormPlugin implements RowClickEventListener, ProgresssListener {
    private static Log logger= LogFactory.getLog(H5InvoiceVerifyListPlugin.class);
    /**
     * Key of the card entry for compliant invoices; its fields have no suffix (id, total_amount,
     * serial_no).
     */
    public static final String LEGAL_ENTITY = "legal_entity";
    /**
     * Key of the card entry for non-compliant invoices; its fields carry the suffix 1 (id1,
     * total_amount1, serial_no1).
     */
    public static final String ILLEGAL_ENTITY = "illegal_entity";
    /**
     * Used only when the original invoice is removed, after the detail form returns "delete".
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getView().getControl(LEGAL_ENTITY);
        // 注册行点击事件
        cardEntry.addRowClickListener(this);
        CardEntry illegalCardEntry = this.getView().getControl(ILLEGAL_ENTITY);
        // 注册行点击事件
        illegalCardEntry.addRowClickListener(this);
        // Both operation buttons share one handler in click and are told apart by key, which later
        // decides which entry a delete acts on.
        addClickListeners(new String[]{ "operation","operation_1", "cancel","import"});

        // ---- 类型信息同步部分 ----
        ProgressBar pb = getControl("probarupdateclass");
        // The progress bar may be absent from the form layout, so the listener is attached only
        // when the control exists.
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
    }

    /**
     * Expects the custom parameters importInvoice and filterInvoice to be JSONArray values; any
     * other type fails the cast, and a missing key just skips that list.
     */
    public void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("H5InvoiceVerifyListPlugin-请求参数",customParams);
        // With no custom parameters both lists stay empty and no counts are written, so the
        // headers keep their designer defaults.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        // 合规发票
        JSONArray legalInvoice = (JSONArray) customParams.get("importInvoice");
        if (!CollectionUtils.isEmpty(legalInvoice)) {
            fillEntryEntity(legalInvoice, LEGAL_ENTITY);
            // The count shown for each list is the size of the incoming array, e.g. 3 compliant
            // invoices give the label and import button text built with 3.
            updateInvoiceNum("legal", legalInvoice.size());
        }
        // 不合规发票
        JSONArray illegalInvoice = (JSONArray) customParams.get("filterInvoice");
        if (!CollectionUtils.isEmpty(illegalInvoice)) {
            fillEntryEntity(illegalInvoice, ILLEGAL_ENTITY);
            updateInvoiceNum("illegal", illegalInvoice.size());
        }
        // Warns only when at least one invoice was filtered out, e.g. 2 filtered invoices show the
        // failure tip with the number 2 for 2.5 seconds.
        if (illegalInvoice != null && illegalInvoice.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("导入失败，%1$s张发票不符合导入规则，请点击“发票详情”查看失败原因。", "H5InvoiceVerifyListPlugin_14", "imc-rim-formplugin", new Object[0]), illegalInvoice.size()), 2500);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The current row of the matching entry is saved before the modal opens, because
        // closedCallBack needs it after the modal has closed and the row focus may have moved.
        if ("operation".equals(key) || "operation_1".equals(key)) {
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_common_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            getView().getPageCache().put("operateKey", key);
            if ("operation".equals(key)) {
                getView().getPageCache().put("click_row", String.valueOf(control.getModel().getEntryCurrentRowIndex(LEGAL_ENTITY)));
            }else {
                getView().getPageCache().put("click_row", String.valueOf(control.getModel().getEntryCurrentRowIndex(ILLEGAL_ENTITY)));
            }

            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_common_operate");
            moreForm.setCloseCallBack(closeCallBack);
            // The operation form is offered only delete and cancel; only a returned DELETE has an
            // effect in closedCallBack.
            moreForm.setCustomParam("showOperate", Arrays.asList(OperateType.DELETE.getCode(),OperateType.CANCEL.getCode()));
            getView().showForm(moreForm);
        }
        if ("import".equals(key)) {
            int legalRowCount = getModel().getEntryRowCount(LEGAL_ENTITY);
            // Importing with an empty compliant list is refused; filtered invoices alone are never
            // sent back.
            if (legalRowCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请导入“发票”再操作。", "H5InvoiceVerifyListPlugin_16", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The parent receives only the key "import"; the invoices themselves are shared
            // through the parent's page cache entry importInvoice, which deleteCurrentInvoice
            // keeps in step.
            this.getView().returnDataToParent(key);
            this.getView().close();
        }
        if ("cancel".equals(key)) {
            // When opened from another page, the cancel path clears the cached invoice and
            // attachment selections stored under the index page id, then either opens the
            // configured close-callback URL (non-empty closedCallBackUrl or openType "2") or
            // passes the key up and closes the parent as well.
            if (this.getView().getParentView() != null) {
                String pageId = this.getView().getParentView().getPageId();
                Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
                String indexPageId = (String) params.get("indexPageId");
                CacheHelper.remove(indexPageId + "cache_selected_invoice");
                CacheHelper.remove(indexPageId + "cache_selected_attach");
                String closedCallBackUrl = (String) params.get("closedCallBackUrl");
                if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(params.get("openType"))) {
                    OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", params);
                } else {
                    this.getView().getParentView().returnDataToParent(key);
                    this.getView().getParentView().close();
                }
            } else {
                this.getView().returnDataToParent(key);
            }
            // This view closes in every cancel branch, after any parent handling.
            this.getView().close();
        }
    }

    /**
     * Opens the detail form for the tapped row and records the same page-cache keys the operation
     * buttons use, so a "delete" result from the detail form goes through the same deletion path.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        // 获取当前点击行的索引
        int currentRow = evt.getRow();
        Map<String, Object> param = new HashMap(3);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        param.put("row", currentRow);
        param.put("indexPageId", indexPageId);
        param.put("showAttach", showAttach);
        // The entry key decides which invoice_info field is sent and which operation key is
        // stored, so deleteCurrentInvoice later reads the matching id, currency, amount and serial
        // fields.
        if (LEGAL_ENTITY.equals(clickCardEntry.getEntryKey())) {
            param.put("invoice", getModel().getValue("invoice_info", currentRow));
            getView().getPageCache().put("operateKey", "operation");
        }else {
            param.put("invoice", getModel().getValue("invoice_info1", currentRow));
            getView().getPageCache().put("operateKey", "operation_1");
        }
        getView().getPageCache().put("click_row", String.valueOf(currentRow));
        // The entity key is read only by onProgress; until a row is clicked, progress events
        // refresh nothing.
        getView().getPageCache().put("entity", clickCardEntry.getEntryKey());
        // 弹出新的表单页面，展示点击后的详细信息
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("rim_h5_inv_verify_detail");
        // Common parameters from this form's own custom parameters are merged into the detail
        // parameters before they are set on the form.
        H5PluginService.setCommonParam(param,this.getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(param);
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_h5_inv_verify_detail"));
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches on the action id that was set when the sub-form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String clickOperation = getView().getPageCache().get("operateKey");
        String clickRow = getView().getPageCache().get("click_row");
        if ("rim_h5_common_operate".equals(actionId)) {
            OperateType returnData = (OperateType) closedCallBackEvent.getReturnData();
            // An empty return means the operation form was closed without choosing an option.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // Delete from the operation menu passes FALSE, so only the list row, the parent cache
            // and the selected list are updated; the stored invoice is kept.
            if (OperateType.DELETE == returnData) {
                deleteCurrentInvoice(Boolean.FALSE);
            }
        }
        if ("rim_h5_inv_verify_detail".equals(actionId)) {
            if (ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin", new Object[0]));
            }
            // Delete from the detail form passes TRUE, which also removes the stored invoice and
            // any attachments linked only to it.
            if ("delete".equals(closedCallBackEvent.getReturnData())) {
                deleteCurrentInvoice(Boolean.TRUE);
            }
        }
    }

    /**
     * Removes the clicked row from whichever list the stored operation key names, then reports the
     * removed invoice id with its amount and currency, plus attachment ids, to
     * AbstractOperateService.deleteSelected so the selected list on the index page drops it.
     */
    private void deleteCurrentInvoice(Boolean deleteOriginal) {
        // 待删的票id
        Long invoiceId = null;
        Long currencyId = null;
        // 点击的行
        String clickOperation = getView().getPageCache().get("operateKey");
        String clickRowStr = getView().getPageCache().get("click_row");
        if (StringUtils.isBlank(clickOperation) || StringUtils.isBlank(clickRowStr)) {
            getView().showErrorNotification(ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // click_row is always written with String.valueOf of an int, so it parses back to the
        // saved index.
        int clickRow = Integer.parseInt(clickRowStr);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String serial_no = String.valueOf(getModel().getValue("serial_no",clickRow));
        String serial_no1 = String.valueOf(getModel().getValue("serial_no1",clickRow));
        String indexPageId = (String) customParams.get("indexPageId");

        BigDecimal invoiceAmount;
        String serialNo;
        if ("operation".equals(clickOperation)) {
            // 获取合规发票行总数
            int entryRowCount = getModel().getEntryRowCount(LEGAL_ENTITY);
            // The stored index can be stale, e.g. row 4 saved when only 3 rows remain; the method
            // then stops without changing anything.
            if (clickRow >= entryRowCount) {
                return;
            }
            Object idVal = getModel().getValue("id", clickRow);
            if (idVal != null) {
                String idStr = idVal.toString();
                // Only an all-digit id is converted; otherwise invoiceId stays null and the parent
                // cache is not searched.
                invoiceId = StringUtils.isNumeric(idStr) ? Long.parseLong(idStr) : null;
            }
            Object currencyVal = getModel().getValue("currencyid", clickRow);
            if (currencyVal != null) {
                currencyId = DynamicObjectUtil.getDynamicObjectLongValue(currencyVal);
            }
            // Amount and currency are read before deleteEntryRow because the row's values are gone
            // afterwards.
            invoiceAmount = (BigDecimal) getModel().getValue("total_amount", clickRow);
            getModel().deleteEntryRow(LEGAL_ENTITY, clickRow);

            // The serial number was read by the same row index before deletion, so it belongs to
            // the removed row.
            serialNo = serial_no;
            // 合规发票 数量刷新
            updateInvoiceNum("legal", entryRowCount - 1);

            // 合规发票 列表中导入的发票需要删除
            String json = this.getView().getParentView().getPageCache().get("importInvoice");
            // The parent's cached importInvoice JSON is filtered here: the first entry whose id
            // equals the removed invoice id is dropped, and the list is written back as JSON.
            if (!StringUtils.isBlank(json) && null != invoiceId) {
                List<JSONObject> legalInvoices = SerializationUtils.fromJsonStringToList(json, JSONObject.class);
                for (int i = 0; i < legalInvoices.size(); i++) {
                    if (ObjectUtils.isEmpty(legalInvoices.get(i))) {
                        continue;
                    }
                    if (invoiceId.equals(legalInvoices.get(i).getLong("id"))) {
                        legalInvoices.remove(i);
                        break;
                    }
                }
                getView().getParentView().getPageCache().put("importInvoice", JSON.toJSONString(legalInvoices));
            }
        } else {
            // 删除不合规发票
            // 获取不合规发票行总数
            int entryRowCount = getModel().getEntryRowCount(ILLEGAL_ENTITY);
            if (clickRow >= entryRowCount) {
                return;
            }

            Object idVal = getModel().getValue("id1", clickRow);
            if (idVal != null) {
                String idStr = idVal.toString();
                invoiceId = StringUtils.isNumeric(idStr) ? Long.parseLong(idStr) : null;
            }

            Object currencyVal = getModel().getValue("currencyid1", clickRow);
            if (currencyVal != null) {
                currencyId = DynamicObjectUtil.getDynamicObjectLongValue(currencyVal);
            }
            invoiceAmount = (BigDecimal) getModel().getValue("total_amount1", clickRow);
            getModel().deleteEntryRow(ILLEGAL_ENTITY, clickRow);

            serialNo = serial_no1;
            // 更新发票列表数量
            updateInvoiceNum("illegal", entryRowCount - 1);
        }

        // 删除附件
        List<Long> deletedAttaches;
        // Deleting the original calls delInvoice with the serial number and the user ids from the
        // custom parameters; on failure it shows a tip and stops before the selected-list update
        // and any attachment handling.
        if (deleteOriginal) {
            Long userId = FpzsMainService.getUserId(customParams);
            Long rimUser = FpzsMainService.getRimUser(customParams);
            boolean delResult = invoiceCollectService.delInvoice(serialNo, userId, rimUser);
            if (!delResult) {
                this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "H5InvoiceVerifyListPlugin_18", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            // After a successful delete, only attachments left with no other relation are removed
            // and reported; without the delete, every attachment related to the serial number is
            // reported.
            deletedAttaches = deletedAttaches(serialNo);
        } else {
            deletedAttaches = getInvoiceAttaches(serialNo);
        }

        // 调用更新已选列表
        Map<Long, BigDecimal> invoiceIds = new HashMap<>(1);
        // Single-entry maps keyed by the same invoice id pair the amount and the currency for
        // deleteSelected.
        invoiceIds.put(invoiceId, invoiceAmount);
        Map<Long, Long> currencyIds = new HashMap<>(1);
        currencyIds.put(invoiceId, currencyId);
        AbstractOperateService.deleteSelected(indexPageId, invoiceIds, deletedAttaches,currencyIds);
    }

    /**
     * Reads attachment ids related to the serial number without filtering on relation type or
     * deleting anything; returns null rather than an empty list when none are found.
     */
    private List<Long> getInvoiceAttaches(String serialNo) {
        QFilter invoiceFilters = new QFilter("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id", invoiceFilters.toArray());
        if (CollectionUtils.isEmpty(attachRelations)) {
            return null;
        }
        List<Long> attachesIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : attachRelations) {
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachesIds.add(dynamicObject.getLong("attach_id"));
        }
        return attachesIds;
    }

    /**
     * Deletes this invoice's attachment relations and, for each attachment referenced by exactly
     * one relation row, the attachment itself; returns the ids of attachments deleted, or null for
     * a blank serial number or no relations.
     */
    private List<Long> deletedAttaches(String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        // 拿到发票-附件-附件关系数据
        QFilter attachRelationFilter = new QFilter("relation_type", "=", "3").and("relation_id", "=", serialNo);
        // Only relations of type "3" with this serial number are collected and later deleted.
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id", attachRelationFilter.toArray());
        if (attachRelations.isEmpty()) {
            return null;
        }
        List<Long> relationAttachIds = new ArrayList<>(attachRelations.size());
        for (DynamicObject attach : attachRelations) {
            if (ObjectUtils.isEmpty(attach)) {
                continue;
            }
            relationAttachIds.add(attach.getLong("attach_id"));
        }
        // 统计附件关联的发票
        ORM orm = ORM.create();
        // Counts the relation rows of every type per collected attachment id before anything is
        // deleted, so a count of 1 means this invoice is the only link.
        QFilter attachFilter = new QFilter("attach_id", "in", relationAttachIds);
        DataSet needDeleteAttach = orm.queryDataSet(this.getClass().getName(), "rim_attach_relation",
                "attach_id as attach, count(1) as attach_num",
                attachFilter.toArray()).groupBy(new String[]{"attach"}).finish();
        // 可删除的附件
        List<Long> deleteAttachId = new ArrayList<>(8);
        while (needDeleteAttach.hasNext()) {
            Row row = needDeleteAttach.next();
            if (ObjectUtils.isEmpty(row)) {
                continue;
            }
            // 只剩一张有效票
            if (null == row.getLong("attach") || !row.getInteger("attach_num").equals(1)) {
                continue;
            }
            deleteAttachId.add(row.getLong("attach"));
        }
        // The data set is closed before the deletes, and the relation rows go first so the counts
        // above are taken from the state before deletion.
        needDeleteAttach.close();
        // 删除附件关系数据
        DeleteServiceHelper.delete("rim_attach_relation", attachRelationFilter.toArray());
        // 删除附件
        if (!CollectionUtils.isEmpty(deleteAttachId)) {
            QFilter deleteAttachFilter = new QFilter("id", "in", deleteAttachId);
            DeleteServiceHelper.delete("rim_attach", deleteAttachFilter.toArray());
        }
        return deleteAttachId;
    }

    /**
     * Builds a list service for the chosen entry, converts the JSON array into row maps and lets
     * the service write them into the card entry; the third argument is empty for the compliant
     * list and "1" for the other, the same suffix the non-compliant entry's fields carry here.
     */
    private void fillEntryEntity(JSONArray invoiceArray, String listEntity) {
        H5InvoiceListService h5InvoiceListService = null;
        if (LEGAL_ENTITY.equals(listEntity)) {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "");
        } else {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "1");
        }
        List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, Boolean.FALSE);
        h5InvoiceListService.setInvoiceData(invoiceList);
        h5InvoiceListService.fillEntryEntity();
    }

    /**
     * Rewrites the count label of the flex panel named by flexName; for "legal" it also rewrites
     * the import button text, so the button always shows the compliant count, e.g. "legal" with 2
     * updates both the label and the button with 2.
     */
    private void updateInvoiceNum(String flexName, Integer num) {
        Map<String, Object> legalCtrl = new HashMap<>(1);
        legalCtrl.put("flexabstract", String.format(ResManager.loadKDString("共%1$s张", "H5InvoiceVerifyListPlugin_19", "imc-rim-formplugin", new Object[0]), num));
        this.getView().updateControlMetadata(flexName, legalCtrl);

        if ("legal".equals(flexName)) {
            Map<String, Object> legalButtonCtrl = new HashMap<>(1);
            legalButtonCtrl.put("text", new LocaleString(String.format(ResManager.loadKDString("导入合规发票（%1$s）", "H5InvoiceVerifyListPlugin_15", "imc-rim-formplugin", new Object[0]), num)));
            this.getView().updateControlMetadata("import", legalButtonCtrl);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Refreshes the invoice class display fields of the list named by the cached entity key,
        // using the id field of that list to match rows.
        if (LEGAL_ENTITY.equals(this.getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
        } else if (ILLEGAL_ENTITY.equals(this.getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class1", "invoice_class_show1", "id1");
        }
    }
}
