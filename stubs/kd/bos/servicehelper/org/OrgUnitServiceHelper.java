// Stand-in for the platform API (kd.bos): org structure from t_bos_org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    /** The org without a parent (the lowest id when there are several). */
    public static long getRootOrgId() {
        List<Map<String, Object>> rows = Store.rawQuery(
                "SELECT MIN(fid) AS FID FROM t_bos_org WHERE fparent IS NULL OR fparent = 0", new ArrayList<>());
        Object id = rows.isEmpty() ? null : rows.get(0).get("FID");
        return id == null ? 0L : ((Number) id).longValue();
    }
}
