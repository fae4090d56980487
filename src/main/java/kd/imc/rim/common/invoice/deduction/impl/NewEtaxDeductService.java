package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 新电子税局平台
 */
public class NewEtaxDeductService {

    private final Long orgId;

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 按受理批次号查询任务受理状态 {taxNo, batchNos}，data 为 [{batchNo, status, description}]
     */
    public JSONObject batchTaskHandleQuery(JSONObject param) {
        JSONObject result = AwsFpyService.newInstance().postAppJson("etax_task_query", orgId, param);
        return result == null ? ResultContant.createJSONObject("0002", "调用税局服务失败") : result;
    }
}
