/*
 * After login, asks the tax service to re-accept failed download tasks for the selected
 * download-log rows, and records the outcome locally. Task numbers are read from the logs and sent
 * through ReapplySelectLoginOperateService.reapply with kind "2". Each log is matched to a result
 * by its taskno. An accepted log gets gov_status "7", a description and a modify time. A rejected
 * log counts as a failure with the result's message. All logs are then saved and the list
 * refreshed.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 登录后重试失败的下载任务：税局重新受理任务后日志的同步状态为 7（重新下载），由定时下载任务下载
 */
public class ReapplyDownLoginOperateService extends DeductionLoginOperateService {

    public ReapplyDownLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray rows = configObj.getJSONArray("data");
        if (failMsg != null) {
            // A failed login counts every row as a failure, and neither the logs nor the tax
            // service are touched.
            setCacheTip(taxNo, failMsg, rows, 0);
            return;
        }
        Object[] ids = rows.stream().map(r -> ((JSONObject) r).get("id")).toArray();
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "id,taskno,batch_no,gov_status,description,modifytime",
                new QFilter("id", "in", ids).toArray());
        List<String> taskNos = new ArrayList<>(logs.length);
        for (DynamicObject log : logs) {
            taskNos.add(log.getString("taskno"));
        }
        // Task numbers are sent, not batch numbers, so the results' batchNo field carries task
        // numbers here.
        JSONArray results = ReapplySelectLoginOperateService.reapply(dkType, taxNo, "2", taskNos);
        for (DynamicObject log : logs) {
            JSONObject result = null;
            // Each log scans every result, and when several results share a task number, the last
            // match wins.
            for (int i = 0; i < results.size(); i++) {
                if (log.getString("taskno").equals(results.getJSONObject(i).getString("batchNo"))) {
                    result = results.getJSONObject(i);
                }
            }
            if (result != null && "1".equals(result.getString("result"))) {
                log.set("gov_status", "7");
                log.set("description", ResManager.loadKDString("已重新申请下载", "ReapplyDownLoginOperateService_0", "imc-rim-formplugin"));
                log.set("modifytime", new Date());
                addResult(1, 0, "");
            } else {
                // A log with no matching result is counted as a failure, with an empty reason
                // after the batch number.
                addResult(0, 1, String.format(ResManager.loadKDString("批次号：%1$s，%2$s", "ReapplyDownLoginOperateService_1",
                        "imc-rim-formplugin"), log.getString("batch_no"), result == null ? "" : result.getString("message"))
                        + ViewUtil.LINE_SEPARATOR);
            }
        }
        // Saves every loaded log, including rejected ones that were not changed.
        SaveServiceHelper.save(logs);
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }
}
