/*
 * Invoice collection channels, each with the string code that is stored or sent; getCode returns
 * it unchanged.
 */
package kd.imc.rim.common.constant;

/**
 * 发票采集方式
 */
public enum CollectTypeEnum {
    /** 移动端扫码采集 */
    H5_SCAN("5"),
    /** 开放接口采集（业务系统调用接口上传文件） */
    API("7");

    private final String code;

    CollectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
