// Stand-in for the platform API (kd.bos): dropdown entry of a toolbar item.
package kd.bos.metadata.entity.commonfield;

/**
 * Callers pass key, display name and operation key; the third and fifth arguments are always
 * " " in the project and are only stored.
 */
public class DropdownItem {

    private final String key;
    private final String name;
    private final String parentKey;
    private final String operationKey;
    private final String style;
    private boolean isSwitch;

    public DropdownItem(String key, String name, String parentKey, String operationKey, String style) {
        this.key = key;
        this.name = name;
        this.parentKey = parentKey;
        this.operationKey = operationKey;
        this.style = style;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }
}
