/*
 * Finds the organisations registered in the enterprise table under a tax number and returns their
 * ids, one per matching row; a blank tax number returns an empty list without a query.
 */
package kd.imc.rim.common.billmatch.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 组织工具类
 */
public class OrgUtil {

    private OrgUtil() {
    }

    /**
     * 发票云企业信息（rim_enterprise）中税号对应的组织id，税号为空或没有组织时为空列表
     */
    public static List<Long> getOrgIdsByTaxNo(String taxNo) {
        List<Long> orgIds = new ArrayList<>(2);
        if (StringUtils.isBlank(taxNo)) {
            return orgIds;
        }
        // The tax number is trimmed before matching, so " 91440000 " and "91440000" find the same
        // rows.
        QFilter filter = new QFilter("tax_no", "=", taxNo.trim());
        for (DynamicObject enterprise : QueryServiceHelper.query("rim_enterprise", "org", filter.toArray())) {
            orgIds.add(enterprise.getLong("org"));
        }
        return orgIds;
    }
}
