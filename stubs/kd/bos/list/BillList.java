// Stand-in for the platform API (kd.bos): the grid of a list page; its selection is the run's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRow current;

    public BillList(String key, FormView view) {
        super(key, view);
    }

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    /** The row last clicked (a hyperlink), else the first selected row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (current != null) {
            return current;
        }
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        current = row;
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void clearData() {
        record("clearData");
    }

    /** The conditions the list is queried with from now on. */
    public void setClientQueryFilterParameter(FilterParameter parameter) {
        record("query filters: " + parameter.getQFilters());
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        view.addListener("beforeBindData", key, listener);
    }
}
