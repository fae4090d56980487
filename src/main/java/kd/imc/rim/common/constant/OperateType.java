/*
 * Operations offered in the mobile action popup, each with the string code returned as the popup's
 * result.
 */
package kd.imc.rim.common.constant;

/**
 * 移动端通用操作弹窗中的操作，选中的操作作为返回数据带回
 */
public enum OperateType {
    /** 删除 */
    DELETE("delete"),
    /** 取消 */
    CANCEL("cancel");

    private final String code;

    OperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
