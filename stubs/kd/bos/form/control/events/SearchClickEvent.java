// Stand-in for the platform API (kd.bos): a search on a filter panel: the filter rows per area and their model.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IFilterModel;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Object>> currentCommonFilter;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;
    private final transient IFilterModel filterModel;

    /** filterValues: rows per area ("customfilter", "schemefilter", "fastfilter"), each {FieldName, Compare, Value}. */
    public SearchClickEvent(Object source, Map<String, List<Object>> currentCommonFilter,
                            Map<String, List<Map<String, List<Object>>>> filterValues, IFilterModel filterModel) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
        this.filterModel = filterModel;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public IFilterModel getFilterModel() {
        return filterModel;
    }
}
