// Stand-in for the platform API (kd.bos): builds query conditions from filter rows (field, compare operator, values).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * The compare operator of a row is a query operator ("=", "!=", "&gt;=", "in", "like" …); "in" and "not in"
 * take every value, the others the first one.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final List<Object[]> fields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean multiLang) {
        this.type = type;
    }

    public void setTimeService(TimeService timeService) {
        // dates are taken as given
    }

    public void setUserService(UserService userService) {
        // no user-relative values
    }

    public void addFilterField(String fieldName, String compare, Object value, Object value1, List<Object> values,
                               String baseDataField) {
        fields.add(new Object[]{fieldName, compare, values});
    }

    @SuppressWarnings("unchecked")
    public void buildFilter() {
        qFilters.clear();
        for (Object[] f : fields) {
            String name = (String) f[0];
            if (type != null && type.getProperty(name.split("\\.")[0]) == null) {
                continue;
            }
            String cp = ((String) f[1]).trim().toLowerCase();
            List<Object> values = f[2] == null ? new ArrayList<>() : (List<Object>) f[2];
            boolean many = "in".equals(cp) || "not in".equals(cp);
            qFilters.add(new QFilter(name, cp, many ? values : values.isEmpty() ? null : values.get(0)));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
