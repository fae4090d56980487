/*
 * Reads tenant and taxpayer data: the current tenant's number from rim_tenant, and enterprise
 * details from rim_enterprise by organization or tax number. Each method runs its own single-row
 * query. Each returns null or false when no row matches, so callers must handle unregistered
 * tenants and organizations.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户与纳税主体信息。
 * <ul>
 * <li>企业信息 rim_enterprise：org（组织）、tax_no（税号）、name（企业名称）、
 * taxpayer_type（纳税人类型：1 一般纳税人，2 小规模纳税人）、dk_type（收票通道）；</li>
 * <li>租户 rim_tenant：tenant_id（租户id）、tenant_no（发票数据上的租户编号）。</li>
 * </ul>
 */
public class TenantUtils {

    private static final String ENTERPRISE = "rim_enterprise";

    /**
     * taxpayer_type code for small-scale taxpayers; 1 denotes general taxpayers.
     */
    private static final String SMALL_SCALE = "2";

    private TenantUtils() {
    }

    /**
     * 当前租户的租户编号，未登记时为租户id
     */
    public static String getTenantNo() {
        // The tenant comes from the current request context, so this must run inside a request.
        String tenantId = RequestContext.get().getTenantId();
        DynamicObject tenant = QueryServiceHelper.queryOne("rim_tenant", "tenant_no",
                new QFilter[]{new QFilter("tenant_id", "=", tenantId)});
        // A missing row and an empty tenant_no both fall back to the tenant id.
        return tenant == null || StringUtils.isEmpty(tenant.getString("tenant_no")) ? tenantId
                : tenant.getString("tenant_no");
    }

    /**
     * 判断税号是否属于小规模纳税人
     */
    public static boolean isSmallScaleTaxpayer(String taxNo) {
        // A blank tax number returns false without a query.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne(ENTERPRISE, "taxpayer_type",
                new QFilter[]{new QFilter("tax_no", "=", taxNo)});
        // An unregistered tax number and any type other than "2" both give false.
        return enterprise != null && SMALL_SCALE.equals(enterprise.getString("taxpayer_type"));
    }

    /**
     * 组织的企业名称（name）、税号（taxNo）和收票通道（dkType），组织未登记企业信息时为null
     */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(long orgId) {
        DynamicObject enterprise = getEnterprise(orgId);
        if (enterprise == null) {
            // Callers must check for null here, not for an empty map.
            return null;
        }
        // The map keys are name, taxNo and dkType, which differ from the column names.
        Map<String, String> map = new HashMap<>(4);
        map.put("name", enterprise.getString("name"));
        map.put("taxNo", enterprise.getString("tax_no"));
        map.put("dkType", enterprise.getString("dk_type"));
        return map;
    }

    public static String getTaxNoByOrgId(Long orgId) {
        // A null org id short-circuits to null before reaching getEnterprise, whose primitive
        // parameter could not accept it.
        DynamicObject enterprise = orgId == null ? null : getEnterprise(orgId);
        return enterprise == null ? null : enterprise.getString("tax_no");
    }

    private static DynamicObject getEnterprise(long orgId) {
        // Shared by both organization lookups and selects only the columns they read; returns null
        // when the organization has no enterprise row.
        return QueryServiceHelper.queryOne(ENTERPRISE, "name,tax_no,dk_type",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
