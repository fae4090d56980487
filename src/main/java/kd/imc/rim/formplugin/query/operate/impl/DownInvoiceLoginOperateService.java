/*
 * After login, runs the invoice download for the selected download-log rows of one tax number and
 * tallies the results. It loads the logs by the ids in the configuration's "data" rows. When login
 * succeeded, it runs InvoiceDownServiceTask synchronously over them and then reloads them. Each
 * log counts as a success when its gov_status is "3". Otherwise it counts as a failure, with the
 * login message or the log's own description. The list is refreshed at the end.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后下载税号的下载日志中的发票；下载后同步状态为 3（下载成功）的计成功，其余给出日志的描述
 */
public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    public DownInvoiceLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray rows = configObj.getJSONArray("data");
        // The logs are loaded even after a failed login, because their batch numbers are needed
        // for the failure lines.
        QFilter ids = new QFilter("id", "in", rows.stream().map(r -> ((JSONObject) r).get("id")).toArray());
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "id,batch_no,tax_no,org,taskno,inout,"
                + "aws_invoice_type,start_date,end_date,gov_status,description,modifytime", ids.toArray());
        if (failMsg == null) {
            new InvoiceDownServiceTask(RequestContext.get(), Arrays.asList(logs), logs.length).call();
            // Reloading after the task means the status checked below is the stored value, not the
            // one read before the download ran.
            logs = BusinessDataServiceHelper.load("rim_down_log", "id,batch_no,gov_status,description", ids.toArray());
        }
        for (DynamicObject log : logs) {
            // Example: after a successful login, a log with gov_status "3" adds one success, and a
            // log with any other status adds one failure naming its batch number and description.
            if (failMsg == null && "3".equals(log.getString("gov_status"))) {
                addResult(1, 0, "");
            } else {
                addResult(0, 1, String.format(ResManager.loadKDString("批次号：%1$s，%2$s", "DownInvoiceLoginOperateService_0",
                        "imc-rim-formplugin"), log.getString("batch_no"), failMsg != null ? failMsg : log.getString("description"))
                        + ViewUtil.LINE_SEPARATOR);
            }
        }
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }
}
