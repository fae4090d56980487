/*
 * Unchecked exception that carries a string error code and optional data beside the message;
 * getErrorMsg returns the same text as getMessage.
 */
package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.constant.ErrorType;

/**
 * 业务异常：带字符串错误码、提示信息和附加数据，提示信息可直接展示给用户或返回给接口调用方。
 * 未给错误码时为 ErrorType.FAIL 的错误码。
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    /**
     * Transient, so the data is not kept if the exception is serialized.
     */
    private final transient Object data;

    public MsgException(String message) {
        this(ErrorType.FAIL.getCode(), message, null);
    }

    public MsgException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public MsgException(String errorCode, String message, Object data) {
        super(message);
        this.errorCode = errorCode;
        this.data = data;
    }

    /**
     * Keeps the cause for stack traces and sets the FAIL code with no data.
     */
    public MsgException(Throwable cause, String message) {
        super(message, cause);
        this.errorCode = ErrorType.FAIL.getCode();
        this.data = null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return getMessage();
    }

    public Object getData() {
        return data;
    }
}
