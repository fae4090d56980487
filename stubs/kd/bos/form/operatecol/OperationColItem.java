// Stand-in for the platform API (kd.bos): one link in a grid operation column.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {

    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;
    private boolean locked;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
