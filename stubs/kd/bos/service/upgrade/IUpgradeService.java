// Stand-in for the platform API (kd.bos): hook run during a data upgrade.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** Called after an upgrade SQL file ran; by default reports success with nothing done. */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
            String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
