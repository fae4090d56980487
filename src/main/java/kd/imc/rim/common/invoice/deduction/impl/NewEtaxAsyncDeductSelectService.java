/*
 * Discards platform tasks grouped by tax number and reports one combined result. Each tax number
 * gets one discard call carrying the kind and its list of numbers. The per-item results in the
 * reply decide the success and failure counts, and each successful number is updated locally. Kind
 * "1" reuses AsyncDeductSelectService.handleResult on matching select logs, while any other kind
 * updates download logs directly. The summary is shown through the plugin, whose billlistap list
 * is then refreshed.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 新电子税务局平台的异步任务作废：类型 1 为勾选日志的批次（rim_select_log.batch_no），类型 2 为下载日志的任务
 * （rim_down_log.taskno，作废后同步状态为 8 已作废）
 */
public class NewEtaxAsyncDeductSelectService {

    /**
     * 按税号作废任务，和已校验不通过的提示（failMap）一起展示结果
     */
    public void discardTask(Map<String, List<String>> taxNoToNos, AbstractFormPlugin plugin, String kind,
                            Map<String, String> failMap) {
        StringBuilder message = new StringBuilder();
        int success = 0;
        // Pre-check failures count as failures and their tips lead the message. For example, 2
        // tips plus 3 failed numbers give a fail count of 5.
        int fail = failMap.size();
        for (String tip : failMap.values()) {
            message.append(tip).append(ViewUtil.LINE_SEPARATOR);
        }
        NewEtaxDeductService service = new NewEtaxDeductService(RequestContext.get().getOrgId());
        String format = ResManager.loadKDString("批次号：%1$s，%2$s", "NewEtaxAsyncDeductSelectService_0", "imc-rim-formplugin");
        for (Map.Entry<String, List<String>> entry : taxNoToNos.entrySet()) {
            JSONObject param = new JSONObject();
            param.put("taxNo", entry.getKey());
            param.put("type", kind);
            param.put("batchNos", entry.getValue());
            JSONObject result = service.request("dk_discard", param);
            // A failed call fails every number sent for that tax number, each reported with the
            // same description, and no local update is made.
            if (!ResultContant.isSuccess(result)) {
                fail += entry.getValue().size();
                for (String no : entry.getValue()) {
                    message.append(String.format(format, no, result.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
                }
                continue;
            }
            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = data.getJSONObject(i);
                // Only result "1" counts as success, and counting follows the reply items, so a
                // number absent from the reply is counted neither way.
                if ("1".equals(item.getString("result"))) {
                    success++;
                    discarded(kind, item.getString("batchNo"));
                } else {
                    fail++;
                    message.append(String.format(format, item.getString("batchNo"), item.getString("message")))
                            .append(ViewUtil.LINE_SEPARATOR);
                }
            }
        }
        ViewUtil.showMessage(plugin, ResManager.loadKDString("作废任务", "NewEtaxAsyncDeductSelectService_1",
                "imc-rim-formplugin"), message.toString(), success, fail);
        BillList billList = plugin.getControl("billlistap");
        billList.refresh();
    }

    /**
     * For kind "1", a data object with status discarded is passed to handleResult for every select
     * log with that batch number. The log therefore goes through the same handling as a reported
     * result.
     */
    private static void discarded(String kind, String no) {
        if ("1".equals(kind)) {
            JSONObject data = new JSONObject();
            data.put("status", "discarded");
            for (DynamicObject log : AsyncDeductSelectService.getSelectLogObjects(
                    new QFilter("batch_no", "=", no).toArray())) {
                AsyncDeductSelectService.handleResult(log, data);
            }
            return;
        }
        // Every download log with this task number gets status 8, a discarded description and the
        // current time, and all are saved together. If none match, an empty array is saved.
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "id,gov_status,description,modifytime",
                new QFilter("taskno", "=", no).toArray());
        for (DynamicObject log : logs) {
            log.set("gov_status", "8");
            log.set("description", ResManager.loadKDString("任务已作废", "NewEtaxAsyncDeductSelectService_2", "imc-rim-formplugin"));
            log.set("modifytime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
