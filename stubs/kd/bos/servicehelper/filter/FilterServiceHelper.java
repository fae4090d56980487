// Stand-in for the platform API (kd.bos): saved filter schemes (rows of bos_filter_scheme).
package kd.bos.servicehelper.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {
    /** The current user's default scheme of the list, or null; the stored rows are JSON. */
    public static FilterScheme getDefaultScheme(String listFormId) {
        QFilter[] filters = {new QFilter("form_id", "=", listFormId), new QFilter("is_default", "=", true),
            new QFilter("user", "=", RequestContext.get().getCurrUserId())};
        for (DynamicObject row : Store.query("bos_filter_scheme", "scheme", filters, null, 0, 1)) {
            ArrayList<HashMap<String, ArrayList<Object>>> rows = new ArrayList<>();
            for (Object o : JSON.parseArray(row.getString("scheme"))) {
                HashMap<String, ArrayList<Object>> map = new HashMap<>();
                for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                    map.put(e.getKey(), new ArrayList<>((List<?>) e.getValue()));
                }
                rows.add(map);
            }
            return new FilterScheme(SerializationUtils.serializeToBase64(rows));
        }
        return null;
    }
}
