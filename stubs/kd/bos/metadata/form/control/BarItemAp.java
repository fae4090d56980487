// Stand-in for the platform API (kd.bos): toolbar item metadata.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

public class BarItemAp {

    private String key;
    private LocaleString name;
    private String operationKey;
    private int operationStyle;
    private boolean uploadable;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    /** Live list; callers add entries to it. */
    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    /**
     * Client description of the item: key, name (text), operationKey, operationStyle, uploadable
     * and, when there are dropdown entries, "items" (maps with key, name, operationKey, isSwitch).
     */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("operationKey", operationKey);
        map.put("operationStyle", operationStyle);
        map.put("uploadable", uploadable);
        if (!dropdownItems.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>(dropdownItems.size());
            for (DropdownItem item : dropdownItems) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", item.getKey());
                m.put("name", item.getName());
                m.put("operationKey", item.getOperationKey());
                m.put("isSwitch", item.isSwitch());
                items.add(m);
            }
            map.put("items", items);
        }
        return map;
    }
}
