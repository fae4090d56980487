/*
 * Error code returned when a request parameter cannot be parsed in the expected format.
 */
package kd.imc.rim.common.constant;

/**
 * 接口错误码
 */
public class ErrorCodeConstant {

    /** 参数格式错误（如无法识别的二维码内容） */
    public static final String PARAM_FORMAT_ERROR = "0004";

    private ErrorCodeConstant() {
    }
}
