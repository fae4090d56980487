/*
 * Control strategy codes for base data; getCode returns the string code unchanged.
 */
package kd.imc.rim.common.constant;

/**
 * 基础资料管控策略
 */
public enum CtrlstrategyEnum {
    /** 全局共享 */
    SHARED_GLOBALLY("5");

    private final String code;

    CtrlstrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
