package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 抵扣常量：收票通道（企业信息 bdm_enterprise_baseinfo.dk_type，未配置为 2）
 */
public class DeductionConstant {

    private DeductionConstant() {
    }

    public static String getDkType(String taxNo) {
        DynamicObject info = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "dk_type",
                new QFilter[]{new QFilter("number", "=", taxNo)});
        return info == null || StringUtils.isEmpty(info.getString("dk_type")) ? "2" : info.getString("dk_type");
    }

    /**
     * 下载通道
     */
    public static String getDownDkType(String taxNo) {
        return getDkType(taxNo);
    }
}
