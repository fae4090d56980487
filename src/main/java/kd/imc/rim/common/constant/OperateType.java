package kd.imc.rim.common.constant;

/**
 * 移动端通用操作弹窗中的操作，选中的操作作为返回数据带回
 */
public enum OperateType {
    DELETE("delete", "删除"),
    CANCEL("cancel", "取消");

    private final String code;
    private final String name;

    OperateType(String code, String name) {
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
