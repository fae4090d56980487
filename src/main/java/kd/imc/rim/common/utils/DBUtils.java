package kd.imc.rim.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 原生SQL工具类，结果行的列名为大写
 */
public class DBUtils {

    private static final DBRoute RIM = DBRoute.of("taxc");

    private DBUtils() {
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return DB.query(RIM, sql, params);
    }

    public static List<Map<String, Object>> query(String dbRoute, String sql) {
        return DB.query(DBRoute.of(dbRoute), sql, null);
    }

    public static void execute(String sql, Object[] params) {
        DB.execute(RIM, sql, params);
    }
}
