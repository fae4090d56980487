/*
 * Plain holder for the values of one new rim_select_log row: task and batch numbers, select,
 * operate and select-operation types, organisation, tax number, handling status and result data as
 * JSON. It has only getters and setters, with no checks or defaults, so every field stays null
 * until set.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 税局用票日志（rim_select_log）的新增数据
 */
public class SelectLog {

    private String taskNo;
    private String batchNo;
    /** 用票类型 */
    private String selectType;
    /** 操作类型 */
    private String operateType;
    /** 勾选操作类型 */
    private String selectOperaType;
    /**
     * Boxed, so an unset organisation stays null rather than 0.
     */
    private Long orgId;
    private String taxNo;
    /** 处理状态 */
    private String handleStatus;
    /** 结果数据 */
    private JSONObject resultJson;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    /**
     * Keeps the caller's object itself, so later changes to it show through getResultJson.
     */
    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }
}
