/*
 * Drives the invoice query list. It builds the toolbar from the page's querytype and invoicetype
 * parameters and its organisations, and it narrows the list filters. Every button, operation,
 * hyperlink, upload and callback is handed to an InvoiceOperateService. The service comes from
 * InvoiceOperateFactory, keyed by the item, operation, field or callback id. Each event builds a
 * fresh service, so services share state only through the page cache, where this plugin stores the
 * organisation list and the serialized filters.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询列表（rim_invoice）：按页面的查询类型、发票类型和组织生成工具栏；按钮、操作、超链接及回调交给对应的操作服务
 */
public class InvoiceListPlugin extends AbstractListPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering on the toolbar routes both its clicks and its uploads back to this plugin.
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Long> orgs = getOrgs();
        // The organisations are stored as a JSON array so later services can read them from the
        // page cache.
        getPageCache().put("current_org_id", JSON.toJSONString(orgs));
        InvoiceOperateService.addToolItems(getParam("querytype"), getParam("invoicetype"), getControl("toolbarap"), orgs);
    }

    /**
     * 个人票夹只列出当前用户采集的发票；缓存列表的过滤条件，导出全部时使用
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if ("person_ticket".equals(getParam("querytype"))) {
            // Adding the filter to the event's own list applies the restriction to every list
            // query, not only the first one.
            e.getQFilters().add(new QFilter("collect_user_entry.collect_user", "=", RequestContext.get().getCurrUserId()));
        }
        List<String> filters = new ArrayList<>(8);
        // The filters passed by the opening page are combined with this event's filters, so the
        // cached set matches what the list shows.
        List<QFilter> all = new ArrayList<>(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        all.addAll(e.getQFilters());
        for (QFilter filter : all) {
            filters.add(filter.toSerializedString());
        }
        // Each filter is kept as a serialized string so it can be rebuilt later. This runs on
        // every filter change and replaces the previous value.
        getPageCache().put("filters", SerializationUtils.toJsonString(filters));
    }

    /**
     * 过滤面板的发票类型只列出本页面可选的类型
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // startsWith catches every filter field whose name begins with invoice_type.
        if (e.getFieldName().startsWith("invoice_type")) {
            e.getQfilters().add(new QFilter("id", "in",
                    InvoiceOperateService.getF7InvoiceTypes(getParam("querytype"), getParam("invoicetype"))));
        }
    }

    /**
     * 带操作的按钮在操作完成后处理，其余按钮在点击时处理
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        // A button bound to an operation is handled in afterDoOperation, so skipping it here keeps
        // the service from running twice.
        if (StringUtils.isBlank(e.getOperationKey())) {
            InvoiceOperateService service = getService(e.getItemKey());
            if (service != null) {
                service.operate();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        InvoiceOperateService service = getService(e.getOperateKey());
        // A null operation result counts as success; a failed operation runs nothing.
        if (service != null && (e.getOperationResult() == null || e.getOperationResult().isSuccess())) {
            service.operate();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        InvoiceOperateService service = getService(args.getFieldName());
        if (service != null) {
            // Cancelling stops the list's default hyperlink handling, so only the service reacts.
            args.setCancel(true);
            // The service gets the clicked row rather than the list selection.
            service.operate(((BillList) getControl("billlistap")).getCurrentSelectedRowInfo());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        InvoiceOperateService service = getService(e.getActionId());
        if (service != null) {
            service.closedCallBack(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        InvoiceOperateService service = getService(e.getCallBackId());
        if (service != null) {
            service.confirmCallBack(e);
        }
    }

    /**
     * 上传来自页面的上传按钮：勾选页为引入清单勾选，其余为全票池引入
     */
    @Override
    public void afterUpload(UploadEvent e) {
        // The upload is not routed by its own key. If this page's toolbar includes the
        // select-by-excel item, that service takes the upload; otherwise the import service does.
        String key = InvoiceOperateService.getToolItems(getParam("querytype"), getParam("invoicetype"))
                .contains(InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT) ? InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT
                : InvoiceOperateService.OPERATE_IMPORT_ITEM;
        getService(key).afterUpload(e);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        InvoiceOperateService service = getService(e.getName());
        if (service != null) {
            service.clientCallBack(e);
        }
    }

    private InvoiceOperateService getService(String key) {
        // 勾选的登录校验框和勾选后台任务关闭时交给勾选服务
        if ("tax_login_check".equals(key) || "dispatchSelectTaskCall".equals(key)) {
            // These callback ids have no service of their own, so they are mapped to the select
            // service.
            key = InvoiceOperateService.OPERATE_TYPE_SELECT;
        }
        // Only the first organisation is passed. getOrgs always returns at least one entry, so
        // get(0) has a value.
        return InvoiceOperateFactory.newInstance(key, getOrgs().get(0), this);
    }

    private String getParam(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        // Any parameter value comes back as a string. An absent one stays null, so equals checks
        // against it fail.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 页面的组织：上级页面传入的组织，否则为有发票查看权的组织，都没有时为当前组织
     */
    private List<Long> getOrgs() {
        // A parent page passes its filters as a JSON object. An org entry there pins the page to
        // that single organisation.
        JSONObject filters = (JSONObject) getView().getFormShowParameter().getCustomParam("filters");
        if (filters != null && filters.getLong("org") != null) {
            return Collections.singletonList(filters.getLong("org"));
        }
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "rim", "rim_invoice",
                RimPermItemEnum.ITEM_VIEW.getPermId()).getHasPermOrgs();
        // Falling back to the current organisation keeps the result from ever being empty.
        return orgs.isEmpty() ? Collections.singletonList(RequestContext.get().getOrgId()) : orgs;
    }
}
