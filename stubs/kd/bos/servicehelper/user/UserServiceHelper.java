// Stand-in for the platform API (kd.bos): user details from t_bos_user.
package kd.bos.servicehelper.user;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Map<String, Object>> rows = Store.rawQuery(
                "SELECT fid, fnumber, fname, fphone, femail FROM t_bos_user WHERE fid = ?", Arrays.asList((Object) userId));
        Map<String, Object> info = new HashMap<>();
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
                info.put(e.getKey().toLowerCase().substring(1), e.getValue());
            }
        }
        return info;
    }
}
