package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数电账号（数电配置 bdm_einvoice_account：税号、账号、城市）
 */
public class AllEleAuthUtil {

    private AllEleAuthUtil() {
    }

    /**
     * 税号的数电账号 {taxNo, account, city}
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        List<JSONObject> accounts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bdm_einvoice_account", "taxno,clientid,city",
                new QFilter[]{new QFilter("taxno", "in", taxNos)})) {
            JSONObject account = new JSONObject();
            account.put("taxNo", row.getString("taxno"));
            account.put("account", row.getString("clientid"));
            account.put("city", row.getString("city"));
            accounts.add(account);
        }
        return accounts;
    }
}
