/*
 * Copies permission grants from old permission items to new ones by reading and writing
 * t_bos_perm_grant directly. For each mapping row it reads every user and org pair granted the old
 * form and item. It inserts the same pair for the new form and item unless that grant already
 * exists. Only the first four entries of a row are read. Any exception ends the loop at that point
 * and yields code 1, with the message appended to processInfo.
 */
package kd.imc.rim.upgrade;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.imc.rim.common.utils.DBUtils;

/**
 * 权限迁移的本地实现：平台没有迁移方法时，把已授予旧权限项的用户和组织同样授予新权限项
 */
public class RimPermissonTransferUpgradeUtil {

    private static final Log LOGGER = LogFactory.getLog(RimPermissonTransferUpgradeUtil.class);

    /**
     * @param perItemMap  每行为 {旧表单, 旧权限项, 新表单, 新权限项, 用户范围}
     * @param processInfo 写入失败信息
     * @return code 0 成功
     */
    public PermResult upgrade(List<Object[]> perItemMap, StringBuilder processInfo) {
        PermResult result = new PermResult();
        int copied = 0;
        try {
            for (Object[] row : perItemMap) {
                List<Map<String, Object>> grants = DBUtils.query(
                        "select fuser, forg from t_bos_perm_grant where fentity = ? and fperm_item = ?",
                        new Object[]{row[0], row[1]});
                for (Map<String, Object> grant : grants) {
                    // Result columns are read under upper-case keys. The target order matches the
                    // four placeholders of both the existence check and the insert.
                    Object[] target = new Object[]{grant.get("FUSER"), grant.get("FORG"), row[2], row[3]};
                    boolean exists = !DBUtils.query("select 1 from t_bos_perm_grant where fuser = ? and forg = ?"
                            + " and fentity = ? and fperm_item = ?", target).isEmpty();
                    // Skipping pairs that already hold the new item lets the migration be rerun
                    // without duplicate grants, so copied counts only rows actually inserted.
                    if (!exists) {
                        DBUtils.execute("insert into t_bos_perm_grant (fid, fuser, forg, fentity, fperm_item)"
                                + " values (?, ?, ?, ?, ?)", new Object[]{DB.genLongId("t_bos_perm_grant"),
                                target[0], target[1], target[2], target[3]});
                        copied++;
                    }
                }
            }
            LOGGER.info("权限迁移完成，新增授权{}条", copied);
            result.setCode(0);
        } catch (Exception e) {
            LOGGER.error("权限迁移失败", e);
            processInfo.append(e.getMessage());
            // Code 1 tells the caller the migration failed, and the count of grants copied before
            // the failure is not logged.
            result.setCode(1);
        }
        return result;
    }
}
