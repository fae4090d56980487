// Stand-in for the platform API (kd.bos): the grid showing an entry; its selected rows are set by the run.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setSelectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** One edit per field of the entry, in the schema's order. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        IDataEntityProperty p = view.getFormModel().getType().getProperty(key);
        if (p instanceof EntryProp) {
            DynamicObjectType t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            for (IDataEntityProperty f : t.getProperties()) {
                if (!"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                    edits.add(new FieldEdit(f.getName(), view));
                }
            }
        }
        return edits;
    }

    /**
     * The stub only records this call, whereas the platform hides the listed operation items on
     * that row of the page.
     */
    public void hideOperateItems(String opColumnKey, int row, List<String> opKeys) {
        record("hideOperateItems " + opColumnKey + " row " + row + ": " + opKeys);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.addListener("hyperLink", key, listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        view.addListener("packageData", key, listener);
    }
}
