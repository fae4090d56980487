// Stand-in for the platform API (kd.bos): result of a form operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private String message;
    private boolean showMessage;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
