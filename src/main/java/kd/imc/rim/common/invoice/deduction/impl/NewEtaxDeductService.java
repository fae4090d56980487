package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 新电子税务局平台（收票通道4）
 */
public class NewEtaxDeductService extends DeductService {

    public NewEtaxDeductService(Long orgId) {
        super("4", orgId);
    }

    /**
     * 按受理批次号查询任务受理状态 {taxNo, batchNos}，data 为 [{batchNo, status, description}]
     */
    public JSONObject batchTaskHandleQuery(JSONObject param) {
        return request("dk_task_query", param);
    }
}
