// Stand-in for the platform API (kd.bos): permission answers from grant rows (t_bos_perm_grant) in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A grant row names a user, an org (0 = every org), an entity and a permission item; "*" as entity or
 * item grants them all.
 */
public class PermissionServiceHelper {
    private static final String GRANT = "SELECT forg FROM t_bos_perm_grant WHERE fuser = ? AND (fentity = ? OR fentity = '*')"
            + " AND (fperm_item = ? OR fperm_item = '*')";

    /** 1 when granted, 0 otherwise. */
    public static int checkPermission(long userId, long orgId, String app, String entity, String permItemId) {
        for (Map<String, Object> row : Store.rawQuery(GRANT, Arrays.asList(userId, entity, permItemId))) {
            long org = ((Number) row.get("FORG")).longValue();
            if (org == 0L || org == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String app, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (Map<String, Object> row : Store.rawQuery(GRANT, Arrays.asList(userId, entity, permItemId))) {
            long org = ((Number) row.get("FORG")).longValue();
            all |= org == 0L;
            orgs.add(org);
        }
        if (all) {
            orgs.clear();
            for (Map<String, Object> row : Store.rawQuery("SELECT fid FROM t_bos_org ORDER BY fid", new ArrayList<>())) {
                orgs.add(((Number) row.get("FID")).longValue());
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** No row-level data permission is configured: null means every row. */
    public static QFilter getDataPermission(long userId, String app, String entity) {
        return null;
    }

    public static boolean isAdminUser(long userId) {
        return !Store.rawQuery("SELECT 1 FROM t_bos_user WHERE fid = ? AND fis_admin = TRUE", Arrays.asList((Object) userId)).isEmpty();
    }

    public static boolean isSuperUser(long userId) {
        return isAdminUser(userId);
    }
}
