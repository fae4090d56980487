/*
 * Resolves each enterprise's receiving and download channels and its current tax period from the
 * enterprise table, falling back to channel 2 when nothing is configured. It also builds the JSON
 * parameters and per-invoice messages used for deduction selection. getSelectParamJson and
 * createSelectJson share the purpose codes that getDeductionPurposeByQueryType returns, and the
 * lookups read the current organisation from the request context. The page-cache key for the
 * loop-login flow is defined here.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣勾选常量：收票通道、勾选报文
 * <p>
 * 收票通道取自企业信息（rim_enterprise：税号 tax_no，收票通道 dk_type，下载通道 down_dk_type，
 * 当前税款所属期 skssq）：2 证书/税控，4 新电子税务局平台，5 乐企平台；未配置按 2。
 */
public class DeductionConstant {

    /** 企业信息 */
    public static final String ENTERPRISE = "rim_enterprise";

    /** 未配置收票通道时的默认通道 */
    public static final String DEFAULT_DK_TYPE = "2";

    /** 循环登录时待处理的税号，登录页关闭后继续 */
    public static final String LOOP_LOGIN_CACHE = "deduct_loop_login";

    private DeductionConstant() {
    }

    /**
     * Every lookup goes through this single query with the same field list, whether it filters by
     * tax number or by organisation.
     */
    private static DynamicObject getEnterprise(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTERPRISE, "name,tax_no,dk_type,down_dk_type,skssq", filter.toArray());
    }

    /**
     * 新电子税务局平台（4）或乐企平台（5）：勾选等提交为税局的任务，可处理数电发票
     */
    public static boolean isTaxPlatform(String dkType) {
        // Only the exact strings "4" and "5" count; null or "2" gives false.
        return "4".equals(dkType) || "5".equals(dkType);
    }

    /**
     * 税号的收票通道
     */
    public static String getDkType(String taxNo) {
        // An empty tax number skips the query. A missing row or an empty dk_type both fall back to
        // "2".
        DynamicObject enterprise = StringUtils.isEmpty(taxNo) ? null : getEnterprise(new QFilter("tax_no", "=", taxNo));
        String dkType = enterprise == null ? null : enterprise.getString("dk_type");
        return StringUtils.isEmpty(dkType) ? DEFAULT_DK_TYPE : dkType;
    }

    /**
     * 当前组织的收票通道
     */
    public static String getDkType() {
        // Finds the enterprise by the current organisation id, then looks it up again by its tax
        // number. No row for the organisation gives "2" directly.
        DynamicObject enterprise = getEnterprise(new QFilter("org", "=", RequestContext.get().getOrgId()));
        return enterprise == null ? DEFAULT_DK_TYPE : getDkType(enterprise.getString("tax_no"));
    }

    /**
     * 税号的下载通道，未单独配置时同收票通道
     */
    public static String getDownDkType(String taxNo) {
        DynamicObject enterprise = StringUtils.isEmpty(taxNo) ? null : getEnterprise(new QFilter("tax_no", "=", taxNo));
        String dkType = enterprise == null ? null : enterprise.getString("down_dk_type");
        // An empty down_dk_type delegates to getDkType, so with only dk_type "4" configured the
        // result is "4", and with neither configured it is "2".
        return StringUtils.isEmpty(dkType) ? getDkType(taxNo) : dkType;
    }

    /**
     * 组织当前的税款所属期（yyyyMM），未取得时为空串
     */
    public static String getSkssq(Long orgId) {
        // Returns "" rather than null when the organisation has no enterprise row or the period is
        // null, so callers can concatenate or compare without a null check.
        DynamicObject enterprise = getEnterprise(new QFilter("org", "=", orgId));
        String skssq = enterprise == null ? null : enterprise.getString("skssq");
        return skssq == null ? "" : skssq;
    }

    /**
     * 抵扣目的：1 抵扣，2 不抵扣，3 退税
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Each query type is compared with equals, so null and any unlisted type fall through to
        // "1".
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return "2";
        }
        if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
            return "3";
        }
        return "1";
    }

    /**
     * 勾选请求的公共参数。抵扣方式：1 抵扣勾选，4 不抵扣勾选，3 退税勾选，撤销勾选取负数
     */
    public static JSONObject getSelectParamJson(Object queryType, Object operateType, Long invoiceType) {
        String purpose = getDeductionPurposeByQueryType(queryType == null ? null : queryType.toString());
        // Maps purpose to mode: "2" gives "4", "3" gives "3", and anything else gives "1". For
        // example, queryType "drawback" gives purpose "3" and mode "3".
        String mode = "2".equals(purpose) ? "4" : "3".equals(purpose) ? "3" : "1";
        JSONObject param = new JSONObject();
        param.put("queryType", queryType);
        param.put("operateType", operateType);
        param.put("invoiceType", invoiceType);
        param.put("deductionPurpose", purpose);
        // Only the string "deduction_unselect" prefixes the mode with a minus sign. For example,
        // queryType "undeduction" with that operation sends purpose "2" and mode "-4".
        param.put("deductibleMode", "deduction_unselect".equals(operateType) ? "-" + mode : mode);
        return param;
    }

    /**
     * 一张发票的勾选报文，发票可以是发票查询结果也可以是勾选编辑界面的分录行
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        JSONObject json = new JSONObject();
        // invoice_type and org may hold a base-data object or a raw value. Both are read through
        // the same helper, so the message always carries numeric ids.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"));
        json.put("id", invoice.getString("id"));
        json.put("serialNo", invoice.getString("serial_no"));
        json.put("invoiceType", invoiceType);
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("electronicNo", invoice.getString("electronic_no"));
        json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
        json.put("invoiceAmount", BigDecimalUtil.transDecimal(invoice.get("invoice_amount")));
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"));
        BigDecimal effective = BigDecimalUtil.transDecimal(invoice.get("effective_tax_amount"));
        json.put("totalTaxAmount", totalTaxAmount);
        // A zero effective tax amount is replaced by the total tax. For example, effective 0 with
        // total 13.00 sends 13.00, while effective 6.50 is sent as is.
        json.put("effectiveTaxAmount", effective.signum() == 0 ? totalTaxAmount : effective);
        json.put("salerTaxNo", invoice.getString("saler_tax_no"));
        json.put("salerName", invoice.getString("saler_name"));
        json.put("authenticateFlag", invoice.getString("authenticate_flag"));
        json.put("orgId", orgId);
        String buyerTaxNo = invoice.getString("buyer_tax_no");
        // 海关缴款书没有购方税号时取组织的税号
        if (StringUtils.isEmpty(buyerTaxNo) && orgId != 0L) {
            buyerTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        json.put("buyerTaxNo", buyerTaxNo);
        json.put("deductionPurpose", deductionPurpose);
        // The non-deduction reason is sent only for purpose "2", so deduction and refund messages
        // never carry it.
        if ("2".equals(deductionPurpose)) {
            json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        }
        // isselect is added only when non-empty, so for a blank value the key is left out of the
        // message instead of being sent empty.
        if (StringUtils.isNotEmpty(invoice.getString("isselect"))) {
            json.put("isselect", invoice.getString("isselect"));
        }
        return json;
    }

    /**
     * 清除循环登录的缓存
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        pageCache.remove(LOOP_LOGIN_CACHE);
    }
}
