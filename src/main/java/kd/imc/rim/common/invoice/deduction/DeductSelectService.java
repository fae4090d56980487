/*
 * Splits invoices into submission batches for one channel type. Date groups keep the order in
 * which their first invoice appears, and each group is cut into consecutive slices of at most the
 * channel's limit.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.imc.rim.common.constant.DeductionConstant;

/**
 * 勾选批次拆分：证书通道按开票月份分批（notDateSplit 为 1 时不分），每批不超过通道的张数上限
 * （新电子税务局平台、乐企 500 张，其他 100 张）
 */
public class DeductSelectService {

    private final String dkType;

    public DeductSelectService(String dkType) {
        this.dkType = dkType;
    }

    public List<List<JSONObject>> splitSelectInvoices(List<JSONObject> invoices, String notDateSplit) {
        int max = DeductionConstant.isTaxPlatform(dkType) ? 500 : 100;
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject invoice : invoices) {
            String date = invoice.getString("invoiceDate");
            // The key is the yyyy-MM prefix of invoiceDate, e.g. 2024-03-15 gives 2024-03. A null
            // or shorter date, or notDateSplit "1", puts the invoice in the shared empty-key
            // group.
            String key = "1".equals(notDateSplit) || date == null || date.length() < 7 ? "" : date.substring(0, 7);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(invoice);
        }
        List<List<JSONObject>> batches = new ArrayList<>();
        for (List<JSONObject> group : groups.values()) {
            // With a limit of 100, a group of 250 yields slices of 100, 100 and 50. Each slice is
            // copied into its own list. Empty input yields no batches.
            for (int i = 0; i < group.size(); i += max) {
                batches.add(new ArrayList<>(group.subList(i, Math.min(i + max, group.size()))));
            }
        }
        return batches;
    }
}
