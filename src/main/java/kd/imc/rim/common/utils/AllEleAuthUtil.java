package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数电账号：企业信息的数电配置（bdm_einvoice_account：税号 taxno、数电账号 clientid、税局地区编码 city）
 */
public class AllEleAuthUtil {

    private static final String ACCOUNT = "bdm_einvoice_account";

    private AllEleAuthUtil() {
    }

    private static DynamicObject getAccount(String taxNo) {
        return StringUtils.isEmpty(taxNo) ? null
                : QueryServiceHelper.queryOne(ACCOUNT, "taxno,clientid,city", new QFilter("taxno", "=", taxNo).toArray());
    }

    /**
     * 税号的数电账号，未配置返回空串
     */
    public static String getAllEaccount(String taxNo) {
        DynamicObject account = getAccount(taxNo);
        String clientId = account == null ? null : account.getString("clientid");
        return clientId == null ? "" : clientId;
    }

    /**
     * 企业所属税局地区编码，未配置返回空串
     */
    public static String getTaxCity(String taxNo) {
        DynamicObject account = getAccount(taxNo);
        String city = account == null ? null : account.getString("city");
        return city == null ? "" : city;
    }

    /**
     * 已配置数电账号的税号：taxNo、account、city
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        List<JSONObject> accounts = new ArrayList<>(taxNos.size());
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNT, "taxno,clientid,city",
                new QFilter("taxno", "in", taxNos).toArray())) {
            if (StringUtils.isEmpty(row.getString("clientid"))) {
                continue;
            }
            JSONObject account = new JSONObject();
            account.put("taxNo", row.getString("taxno"));
            account.put("account", row.getString("clientid"));
            account.put("city", row.getString("city"));
            accounts.add(account);
        }
        return accounts;
    }
}
