/*
 * A modal picker of the header fields of rim_invoice. On new data it collects each rim_invoice
 * property that is not an entry, basedata or datetime property and has a display name, and adds
 * one entryentity row per field with its key and name. The OK button returns the first selected
 * row's key and name to the parent as a map and closes the dialog.
 */
package kd.imc.rim.formplugin.billmatch.rule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

public class FieldSettingPlugin extends AbstractFormPlugin {

    /**
     * Key of the OK button, the only control this plugin listens to.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 32 is only the initial capacity, not a limit on the number of fields.
        List<Map<String, Object>> fieldList = new ArrayList<>(32);
        this.getPropsFromMain(fieldList);
        this.initFieldEntry(fieldList);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            EntryGrid entryEntity = getView().getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            // With no row selected the tip is shown and the dialog stays open.
            if (selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择字段", "FieldSettingPlugin_0", //
                        "imc-rim-formplugin"));
                return;
            }
            // Only the first selected index is used, so a selection of rows {3, 7} returns row 3.
            Object fieldKey = this.getModel().getValue("key", selectRows[0]);
            Object value = this.getModel().getValue("name", selectRows[0]);
            // The keys "key" and "name" are the ones BillMatchRuleEditPlugin.closedCallBack reads.
            Map<String, String> map = new HashMap<>(2);
            map.put("key", fieldKey.toString());
            map.put("name", value.toString());
            getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 从主实体上取字段
     *
     * @param fieldList 收集字段标识与名称的列表
     */
    private void getPropsFromMain(List<Map<String, Object>> fieldList) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        // Only top-level properties are walked; entry properties are excluded, so fields inside
        // entries never appear.
        for (IDataEntityProperty property : mainPros) {
            if (!(property instanceof EntryProp) && !(property instanceof BasedataProp)
                    && !(property instanceof DateTimeProp)) {
                LocaleString display = property.getDisplayName();
                // Properties without a display name are skipped and get no row.
                if (display == null) {
                    continue;
                }
                Map<String, Object> map = new LinkedHashMap<>(8);
                map.put("field_key", property.getName());
                // getLocaleValue gives the display name in the current locale.
                map.put("field_name", display.getLocaleValue());
                fieldList.add(map);
            }
        }
    }

    private void initFieldEntry(List<Map<String, Object>> fieldList) {
        // With an empty list no entry rows are created.
        if (CollectionUtils.isEmpty(fieldList)) {
            return;
        }
        // 主实体初始化
        int index;
        for (Map<String, Object> map : fieldList) {
            // createNewEntryRow returns the new row's index, which the two setValue calls then
            // target.
            index = getModel().createNewEntryRow("entryentity");
            getModel().setValue("key", map.get("field_key"), index);
            getModel().setValue("name", map.get("field_name"), index);
        }
    }
}
