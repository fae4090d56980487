package kd.imc.rim.common.constant;

/**
 * 发票采集方式
 */
public enum CollectTypeEnum {
    /** 移动端扫码采集 */
    H5_SCAN("5", "移动端扫码采集"),
    /** 开放接口采集（业务系统调用接口上传文件） */
    API("7", "开放接口采集");

    private final String code;
    private final String name;

    CollectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
