// Stand-in for the platform API (kd.bos): a query condition tree; the store turns it into a parameterised WHERE.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String equals = "=";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds a condition joined by AND; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds a condition joined by OR; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The joined filters; with children, the nests of nested filters follow theirs. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (includeChildren) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSONObject.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", valueToJson(value));
        JSONArray list = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest.getOp());
            n.put("f", nest.getFilter().toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    private static Object valueToJson(Object v) {
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("date", ((Date) v).getTime());
            return d;
        }
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) {
                a.add(valueToJson(o));
            }
            return a;
        }
        return v;
    }

    private static Object valueFromJson(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("date")) {
            return new Date(((JSONObject) v).getLongValue("date"));
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(valueFromJson(o));
            }
            return list;
        }
        return v;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), valueFromJson(json.get("v")));
        JSONArray list = json.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject n = list.getJSONObject(i);
                f.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value instanceof Object[]
                ? java.util.Arrays.toString((Object[]) value) : value);
        for (QFilterNest nest : nests) {
            sb.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A filter joined to another by AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
