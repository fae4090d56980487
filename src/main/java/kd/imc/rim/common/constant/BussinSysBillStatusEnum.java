package kd.imc.rim.common.constant;

/**
 * 业务系统（报销）单据状态
 */
public enum BussinSysBillStatusEnum {
    /** 单据已删除 */
    BILL_DELETED("-1", "已删除");

    private final String code;
    private final String name;

    BussinSysBillStatusEnum(String code, String name) {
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
