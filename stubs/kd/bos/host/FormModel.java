// Stand-in for the platform (host example): the model of a page, typed by the page's table when the schema has one.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private AbstractFormPlugin plugin;

    public FormModel(String formId) {
        DynamicObjectType t = formId == null ? null : Store.entityOrNull(formId);
        this.type = t != null ? t : new DynamicObjectType(formId, null, true);
        this.data = new DynamicObject(type);
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** Replaces the data with a loaded object (a bill opened on an existing record). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public void setCurrentRow(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = data.get(key);
        data.set(key, typed(type.getProperty(key), value));
        changed(key, old, data.get(key), 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject r = rowOf(key, row);
        if (r == null) {
            setValue(key, value);
            return;
        }
        Object old = r.get(key);
        DynamicObjectType rowType = r.getDynamicObjectType();
        r.set(key, typed(rowType == null ? null : rowType.getProperty(key), value));
        changed(key, old, r.get(key), row);
    }

    /** Ids given for a reference become the referenced objects, as a page shows them. */
    private Object typed(DynamicProperty p, Object value) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((MulBasedataProp) p).getDynamicCollectionItemPropertyType());
            Object[] ids = value instanceof Object[] ? (Object[]) value
                    : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : new Object[0];
            for (Object id : ids) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", id instanceof DynamicObject ? id
                        : Store.loadReference(((MulBasedataProp) p).getBaseEntityId(), Values.toLong(id)));
            }
            return rows;
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = Values.toLong(value);
            return id == 0L ? null : Store.loadReference(((BasedataProp) p).getBaseEntityId(), id);
        }
        return value;
    }

    private void changed(String key, Object old, Object now, int row) {
        if (initDepth > 0 || plugin == null || Objects.equals(old, now)) {
            return;
        }
        plugin.propertyChanged(new PropertyChangedArgs(property(key),
                new ChangeData[]{new ChangeData(row, now)}));
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = getProperty(key);
        return p != null ? p : new DynamicProperty(key, null, Object.class, null);
    }

    /** The entry row that holds the field (or null for a header field). */
    private DynamicObject rowOf(String key, int row) {
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                DynamicObjectType rowType = rows.getDynamicObjectType();
                boolean holds = rowType != null && rowType.getProperty(key) != null
                        || row < rows.size() && rows.get(row).getValues().containsKey(key);
                if (holds && row >= 0 && row < rows.size()) {
                    return rows.get(row);
                }
            }
        }
        if (type.isLoose()) {
            for (Object v : data.getValues().values()) {
                if (v instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) v).size()
                        && ((DynamicObjectCollection) v).getDynamicObjectType().isLoose()) {
                    return ((DynamicObjectCollection) v).get(row);
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub, so both overloads return the same object,
        // whereas on the platform the flag decides whether the entry rows are fully included.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        Object v = data.get(entryKey);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entryKey, null, true));
        data.getValues().put(entryKey, rows);
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicProperty inner = ((EntryProp) ip).getDynamicCollectionItemPropertyType().getProperty(key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
