/*
 * Sends each selected invoice, one at a time, to the invoice collection service for checking. It
 * counts the successes and collects one line per failure, then shows a single summary and
 * refreshes the list. Each call carries the invoice's organisation, the current user and the
 * button name as the source.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票查验：所选发票逐张送发票云查验，汇总显示查验结果
 */
public class CheckOperateService extends InvoiceOperateService {

    public CheckOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "CheckOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // A single service instance handles every invoice in the loop.
        InvoiceCollectService service = new InvoiceCollectService();
        StringBuilder message = new StringBuilder();
        int success = 0;
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice",
                "invoice_code,invoice_no,invoice_type,invoice_date,invoice_amount,check_code,org_id",
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())})) {
            JSONObject businessParam = new JSONObject();
            businessParam.put("orgId", invoice.getLong("org_id"));
            businessParam.put("userId", RequestContext.get().getCurrUserId());
            businessParam.put("resource", getItemName(type));
            // An empty check code is sent as null rather than as an empty string.
            JSONObject result = service.checkInvoice(invoice.getString("invoice_code"), invoice.getString("invoice_no"),
                    invoice.getLong("invoice_type"), DateUtils.format(invoice.getDate("invoice_date")),
                    invoice.getBigDecimal("invoice_amount"), StringUtils.defaultIfEmpty(invoice.getString("check_code"), null), businessParam);
            // A null result counts as a failure and gets a fixed message in place of the service's
            // description.
            if (ResultContant.isSuccess(result)) {
                success++;
            } else {
                // Each failure line holds the invoice code and number, a full-width colon and the
                // reason.
                message.append(CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no")))
                        .append('：').append(result == null ? ResManager.loadKDString("查验服务调用失败。", "CheckOperateService_1",
                        "imc-rim-formplugin") : result.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // Failures are counted as the selection size minus the successes. Example: with 5 rows
        // selected, 3 successful checks and 1 row with no invoice, the summary shows 3 successes
        // and 2 failures but only one failure line.
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, selectCollection.size() - success);
        BillList billlist = plugin.getControl("billlistap");
        // The list reloads its rows after all checks have run.
        billlist.refresh();
    }
}
