// Stand-in for the platform (host example): a list page; the run gives its selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final List<Object> selected = new ArrayList<>();
    private List<Object> allRows;

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** The primary keys the user has selected (set by the run). */
    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
    }

    /** The primary keys on the current page of the list (set by the run; selected rows when not given). */
    public void setAllRows(List<Object> pks) {
        allRows = pks == null ? null : new ArrayList<>(pks);
    }

    private static ListSelectedRowCollection rows(List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return rows(selected);
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows(allRows == null ? selected : allRows);
    }

    @Override
    public void refresh() {
        record("refresh");
    }

    @Override
    public void clearSelection() {
        selected.clear();
        record("clearSelection");
    }
}
