// Stand-in for the platform API (kd.bos): which base-data rows an org may use.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Recorder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    /** Rows created by the org itself or by the root org (which shares them down). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "in", Arrays.asList(orgId, OrgUnitServiceHelper.getRootOrgId()));
    }

    /** Applies the control strategy before a base-data row is saved (recorded only). */
    public static void baseDataCtrlChangeHandler(DynamicObject data) {
        Recorder.line("base data control strategy applied to " + data.getDynamicObjectType().getName() + " "
                + data.getPkValue());
    }
}
