// Stand-in for the platform API (kd.bos): result of a permission service call.
package kd.bos.permission.model;

public class PermResult {

    private Integer code;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
