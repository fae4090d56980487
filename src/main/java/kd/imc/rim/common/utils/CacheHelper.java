package kd.imc.rim.common.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 跨请求共享缓存，存于表 t_rim_cache（键、值、过期时间），过期数据由 CommonUtils.deleteCache 清理
 */
public class CacheHelper {

    private CacheHelper() {
    }

    /**
     * 取缓存，不存在或已过期返回null
     */
    public static String get(String key) {
        List<Map<String, Object>> rows = DBUtils.query(
                "select fvalue from t_rim_cache where fkey = ? and fexpire_time > ?", new Object[]{key, new Date()});
        return rows.isEmpty() ? null : (String) rows.get(0).get("FVALUE");
    }

    /**
     * 写缓存，seconds 为有效秒数
     */
    public static void put(String key, String value, int seconds) {
        remove(key);
        DBUtils.execute("insert into t_rim_cache (fkey, fvalue, fexpire_time) values (?, ?, ?)",
                new Object[]{key, value, new Date(System.currentTimeMillis() + seconds * 1000L)});
    }

    public static void remove(String key) {
        DBUtils.execute("delete from t_rim_cache where fkey = ?", new Object[]{key});
    }
}
