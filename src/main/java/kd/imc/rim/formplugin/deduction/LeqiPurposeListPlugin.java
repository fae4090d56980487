/*
 * Manages the list of rim_leqi_purpose records, reacting to two toolbar items, one successful
 * operation and one dialog return. The addinvoice item opens the rim_leqi_add_invoice dialog, and
 * its returned parameters reach addInvoice through closedCallBack. addInvoice turns them into a
 * filter and hands it to DeductStatisticsService.addInvoiceToLqPurposeList. The reset item sets
 * handle_status back to "0" on the selected records. A successful try_handle operation sends each
 * selected record whose status is "0" to LeqiPurposeServiceTask on a static pool of three threads,
 * throttled through CommonUtils.futureWait. The grid is then reloaded through refresh.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 乐企预勾选列表插件
 *
 */
public class LeqiPurposeListPlugin extends AbstractListPlugin {

    private static final String CACHE_START_KEY = "LeqiPurposeListPlugin-startFlag";
    private static final String ADD_INVOICE = "addinvoice";
    private static final int QUERY_SIZE = 500;
    /**
     * Used both as the pool size and as the limit passed to CommonUtils.futureWait, so the two
     * stay in step.
     */
    private static final int THREADPOOL_SIZE = 3;
    /**
     * Static, so every instance of this plugin submits to the same three threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("LeqiPurposeListPluginTask", THREADPOOL_SIZE);

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ADD_INVOICE.equals(itemKey)) {
            // The action id ADD_INVOICE is what closedCallBack matches to recognise this dialog's
            // return.
            ViewUtil.openDialog(this, null, "rim_leqi_add_invoice", ADD_INVOICE);
        } else if ("reset".equals(itemKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择发票数据。", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues());
            // Loaded rather than queried so the objects can be saved back, and only the two fields
            // that change are read.
            DynamicObject[] objects = BusinessDataServiceHelper.load("rim_leqi_purpose", "handle_status,modifytime", qFilter.toArray());
            for (DynamicObject object : objects) {
                // Records already at "0" are not saved, so their modifytime stays as it was; each
                // changed record is saved on its own.
                if (!"0".equals(object.getString("handle_status"))) {
                    object.set("handle_status", "0");
                    object.set("modifytime", new Date());
                    ImcSaveServiceHelper.save(object);
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("操作完成。", "LeqiPurposeListPlugin_4", "imc-rim-formplugin"));
            refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Work starts only after the operation itself reports success; a missing result counts as
        // failure.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("try_handle".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择发票数据。", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues());
            // A read-only query is enough here because only the id and status are read, and each
            // task gets just the id.
            DynamicObjectCollection objects = QueryServiceHelper.query("rim_leqi_purpose", "id,handle_status,modifytime", qFilter.toArray());
            // Captured on the calling thread and handed to every task, which runs on a pool
            // thread.
            RequestContext requestContext = RequestContext.get();
            // Counts only submitted tasks and is passed to futureWait after each submit.
            int index = 0;
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            for (DynamicObject object : objects) {
                // Only records with status "0" are dispatched; the rest are skipped silently.
                if (!"0".equals(object.getString("handle_status"))) {
                    continue;
                }
                LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext, object.get("id"));
                futureList.add(threadPool.submit(task));
                index++;
                //并发控制
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
            // No per-record result is reported; the message asks the user to read the status
            // column after the reload.
            getView().showSuccessNotification(ResManager.loadKDString("操作完成，请查看列表处理状态。", "LeqiPurposeListPlugin_0", "imc-rim-formplugin"));
            refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the dialog without data, or any other action id, does nothing.
        if (ADD_INVOICE.equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            // Serialising and reparsing gives a JSONObject whatever runtime type the dialog
            // returned.
            JSONObject addInvoiceParam = JSONObject.parseObject(JSONObject.toJSONString(returnData));
            int size = addInvoice(addInvoiceParam);
            // The count comes from addInvoice and is shown even when it is 0.
            getView().showSuccessNotification(String.format(ResManager.loadKDString("添加%1$s张发票，操作成功。", "LeqiPurposeListPlugin_2", "imc-rim-formplugin"), size));
        }
    }

    /**
     * Builds the filter from the dialog fields, lets the statistics service add the matching
     * invoices for the org, and returns how many it reports; empty parameters return 0 with no
     * query.
     */
    private int addInvoice(JSONObject addInvoiceParam) {
        if (ObjectUtils.isEmpty(addInvoiceParam)) {
            return 0;
        }
        Long orgId = addInvoiceParam.getLong("orgId");
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        String invoiceNo = addInvoiceParam.getString("invoiceNo");
        String invoiceCode = addInvoiceParam.getString("invoiceCode");
        if (StringUtils.isNotEmpty(invoiceNo)) {
            // The trimmed text goes through CommonUtils.getMultiValues and is matched with IN, so
            // the field may name more than one number.
            filter.and("invoice_no", QCP.in, CommonUtils.getMultiValues(invoiceNo.trim()));
        }
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter.and("invoice_code", QCP.in, CommonUtils.getMultiValues(invoiceCode.trim()));
        }
        Date startDate = addInvoiceParam.getDate("startDate");
        if (startDate != null) {
            filter.and("invoice_date", QCP.large_equals, startDate);
        }
        Date endDate = addInvoiceParam.getDate("endDate");
        if (endDate != null) {
            // The end date is made inclusive by moving it one day on and using "less than": an end
            // day D becomes "before D+1", which catches any time on D.
            endDate = DateUtils.addDay(endDate, 1);
            filter.and("invoice_date", QCP.less_than, endDate);
        }
        // Always limited to the deduction invoice types, whatever else was entered.
        filter.and("invoice_type", QCP.in, InputInvoiceTypeEnum.getDeductionAllTypes());
        String taxno = addInvoiceParam.getString("taxno");
        if (StringUtils.isNotEmpty(taxno)) {
            filter.and("buyer_tax_no", QCP.equals, taxno);
        }
        Date taxperiod = addInvoiceParam.getDate("taxperiod");
        // With a tax period, only invoices of that period with authenticate_flag 1, 2 or 3 match.
        // Without one, only flag "0" matches, unless invoice numbers were given; then no flag
        // condition is added.
        if (taxperiod != null) {
            filter.and("tax_period", QCP.equals, taxperiod);
            filter.and("authenticate_flag", QCP.in, new String[]{"1", "2", "3"});
        } else if (StringUtils.isEmpty(invoiceNo)) {
            filter.and("authenticate_flag", QCP.equals, "0");
        }
        int num = DeductStatisticsService.addInvoiceToLqPurposeList(filter, orgId, "");
        // The grid is reloaded only when something was added.
        if (num > 0) {
            refresh();
        }
        return num;
    }

    /**
     * Clears the selection before reloading, so primary keys selected before the change are not
     * kept.
     */
    private void refresh() {
        BillList billlist = getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
