// Stand-in for the platform API (kd.bos): result of a permission service call.
package kd.bos.permission.model;

public class PermResult {

    private Integer code;
    private String msg;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
