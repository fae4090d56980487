// Stand-in for the platform API (kd.bos): the licence service. No product is licensed here: every check refuses.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    /** The licensed products: none. */
    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    /** Whether the app's form may be used: never. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String formId) {
        return new LicenseCheckResult(false, "no licence for " + appId + "/" + formId);
    }
}
