// Stand-in for the platform API (kd.bos): calls a service of another application (here fi/ai voucher queries on the store).
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Only the finance cloud's DapQueryDataService is reachable. Its answers come from ai_bizvoucher rows
 * (business vouchers: source bill entity and id, general-ledger voucher id).
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if (!"fi".equals(cloud) || !"ai".equals(app) || !"DapQueryDataService".equals(service)) {
            throw new IllegalArgumentException("no service " + cloud + "/" + app + "/" + service);
        }
        if ("getCanBuildVoucherBillNames".equals(method)) {
            // Bill entities that have business vouchers.
            Set<String> names = new HashSet<>();
            for (DynamicObject v : Store.load("ai_bizvoucher", null, null)) {
                names.add(v.getString("sourcebill"));
            }
            return names;
        }
        if ("getVoucherInfofromBill".equals(method)) {
            // Bill id -> general-ledger voucher ids, for the given bill entity and ids.
            QFilter filter = new QFilter("sourcebill", "=", args[0]).and("sourcebillid", "in", args[1]);
            Map<Long, Set<Long>> result = new LinkedHashMap<>();
            for (DynamicObject v : Store.load("ai_bizvoucher", new QFilter[]{filter}, "id")) {
                result.computeIfAbsent(v.getLong("sourcebillid"), k -> new HashSet<>()).add(v.getLong("glvoucherid"));
            }
            return result;
        }
        throw new IllegalArgumentException("DapQueryDataService has no method " + method);
    }
}
