/*
 * Holds one request as four string fields with plain getters and setters; nothing is validated
 * here, so readers must handle null fields.
 */
package kd.imc.rim.common.message.vo;

/**
 * 进项接口（/app/rim/deduction）的请求报文：接口编码、业务系统编码、业务数据（JSON 文本，可为密文）和请求流水号
 */
public class RequestVo {

    /**
     * Code that selects which interface handles the request.
     */
    private String interfaceCode;
    private String businessSystemCode;
    /** 业务数据 JSON 文本，解密后原地替换 */
    private String data;
    /**
     * Serial number of the request, set by the caller.
     */
    private String requestId;

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
