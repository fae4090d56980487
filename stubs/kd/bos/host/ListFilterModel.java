// Stand-in for the platform (host example): the filter model behind a filter panel's search.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * Common and scheme rows are {FieldName, Compare, Value} (see FilterBuilder); a fast row searches its text
 * ({@code Value[0]}) in every field it names, joined by OR.
 */
public class ListFilterModel implements IFilterModel {
    @Override
    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> rows) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            QFilter f = null;
            String text = "%" + rows.get(i).get("Value").get(0) + "%";
            for (Object field : rows.get(i).get("FieldName")) {
                f = f == null ? new QFilter(field.toString(), "like", text) : f.or(field.toString(), "like", text);
            }
            filters.add(f);
        }
        return new FilterParameter(filters, null);
    }

    @Override
    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> rows) {
        FilterBuilder builder = new FilterBuilder(null, null, false);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map<String, List<Object>> row = rows.get(i);
            List<Object> compare = row.get("Compare");
            builder.addFilterField(row.get("FieldName").get(0).toString(),
                    compare == null ? "in" : compare.get(0).toString(), null, null, row.get("Value"), "");
        }
        builder.buildFilter();
        return new FilterParameter(new ArrayList<>(builder.getQFilters()), null);
    }

    @Override
    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> rows) {
        return getCommonFilterParameter(rows);
    }
}
