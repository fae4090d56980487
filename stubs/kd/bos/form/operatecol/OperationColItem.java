// Stand-in for the platform API (kd.bos): one link in a grid operation column.
package kd.bos.form.operatecol;

public class OperationColItem {

    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }
}
