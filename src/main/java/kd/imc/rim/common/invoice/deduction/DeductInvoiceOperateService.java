/*
 * Checks the login state of each tax number before deduction operations and writes the outcome
 * into that tax number's entry in a shared cache object. The caller reads that entry afterwards. A
 * single platform service, built for the current request's organisation, is reused for every login
 * call in the loop.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 抵扣操作前的登录校验
 */
public class DeductInvoiceOperateService {

    private DeductInvoiceOperateService() {
    }

    /**
     * 逐个税号校验登录状态，结果写入 cacheJson 中该税号的配置（name、login_status、authtype、account、city、
     * check_result、check_msg）；全部已登录返回true。新电子税务局平台（4）以数电账号登录，其他通道无需登录。
     */
    public static boolean bathchCheckTaxLoginStatus(Set<String> taxNos, JSONObject cacheJson) {
        // cacheJson must hold an entry for every tax number in taxNos, since each entry is written
        // into directly.
        boolean allLogin = true;
        NewEtaxDeductService etaxService = new NewEtaxDeductService(RequestContext.get().getOrgId());
        for (String taxNo : taxNos) {
            JSONObject config = cacheJson.getJSONObject(taxNo);
            DynamicObject enterprise = QueryServiceHelper.queryOne(DeductionConstant.ENTERPRISE, "name",
                    new QFilter("tax_no", "=", taxNo).toArray());
            // The enterprise record's name is used when it exists. The cached taxpayer_name is the
            // fallback when no enterprise matches the tax number.
            config.put("name", enterprise != null ? enterprise.getString("name") : config.getString("taxpayer_name"));
            String dkType = DeductionConstant.getDkType(taxNo);
            config.put("authtype", dkType);
            // The defaults mean logged in, check passed, no message. Every channel other than 4
            // keeps these values.
            String loginStatus = "1";
            String checkResult = "1";
            String checkMsg = "";
            if ("4".equals(dkType)) {
                config.put("account", AllEleAuthUtil.getAllEaccount(taxNo));
                config.put("city", AllEleAuthUtil.getTaxCity(taxNo));
                JSONObject login = etaxService.login(taxNo);
                // A failed login call sets both status and check result to 0 and copies the remote
                // description. A successful call that still needs manual login sets only the
                // status to 0 and leaves check result at 1. Callers can therefore tell a login
                // prompt apart from an error.
                if (!ResultContant.isSuccess(login)) {
                    loginStatus = "0";
                    checkResult = "0";
                    checkMsg = login.getString("description");
                } else if (etaxService.needOpenLoginPage(login.getJSONObject("data"))) {
                    loginStatus = "0";
                    checkMsg = ResManager.loadKDString("需要登录数电账号。", "DeductInvoiceOperateService_0", "imc-rim-formplugin");
                }
            }
            config.put("login_status", loginStatus);
            config.put("check_result", checkResult);
            config.put("check_msg", checkMsg);
            // One tax number that is not logged in makes the method return false, but the loop
            // still fills the remaining entries.
            allLogin &= StringUtils.equals(loginStatus, "1");
        }
        return allLogin;
    }
}
