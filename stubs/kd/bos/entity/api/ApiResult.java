// Stand-in for the platform API (kd.bos): web-api call result.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        r.setErrorCode(errorCode);
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
