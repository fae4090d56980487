// Stand-in for the tax channels' download side (e-tax task query, invoice download, Leqi purpose), the tax blacklist source and the image system.
package outside;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys used here: {@code tasks} {taskNo: {status 01 accepting / 02 done / 03 failed, description}};
 * {@code invoices} [invoice with buyerTaxNo, salerTaxNo, invoiceDate yyyy-MM-dd, invoiceType …];
 * {@code busy} [taxNo whose channel is busy]; {@code leqi_purposes} [{taxNo, invoiceCode, invoiceNo, authenticateFlag,
 * deductionPurpose, taxPeriod, selectTime}]; {@code blacklist} [{taxNo, name, reason, updateDate, status 1 in / 0 out}];
 * {@code image_bills} {billNo: lock | unlock}.
 */
public final class DownloadApis {
    private DownloadApis() {
    }

    private static JSONArray list(String key) {
        JSONArray a = OutsideServer.ledger().getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject task(String taskNo) {
        JSONObject tasks = OutsideServer.ledger().getJSONObject("tasks");
        return tasks == null || taskNo == null ? null : tasks.getJSONObject(taskNo);
    }

    private static JSONObject invalidToken() {
        return OutsideServer.result("0002", "access_token无效", null);
    }

    /** Acceptance status of the e-tax tasks asked for; unknown batch numbers are left out. */
    public static JSONObject etax_task_query(OutsideServer.Call call) {
        if (call.client() == null) {
            return invalidToken();
        }
        JSONArray batchNos = call.json().getJSONArray("batchNos");
        JSONArray data = new JSONArray();
        for (int i = 0; batchNos != null && i < batchNos.size(); i++) {
            JSONObject task = task(batchNos.getString(i));
            if (task != null) {
                JSONObject row = new JSONObject(true);
                row.put("batchNo", batchNos.getString(i));
                row.put("status", task.getString("status"));
                row.put("description", task.getString("description"));
                data.add(row);
            }
        }
        return OutsideServer.success(data);
    }

    /**
     * One page of a tax number's invoices in a period: input (inout other than 2) where it is the buyer, output where
     * it is the seller, of the comma-listed types if given. A known task still accepting or failed answers its status.
     */
    public static JSONObject invoice_download(OutsideServer.Call call) {
        if (call.client() == null) {
            return invalidToken();
        }
        JSONObject req = call.json();
        String taxNo = req.getString("taxNo");
        if (list("busy").contains(taxNo)) {
            return OutsideServer.result("1002", "税局繁忙，请稍后重试", null);
        }
        JSONObject data = new JSONObject(true);
        JSONObject task = task(req.getString("taskNo"));
        if (task != null && !"02".equals(task.getString("status"))) {
            data.put("status", task.getString("status"));
            data.put("description", task.getString("description"));
            return OutsideServer.success(data);
        }
        String side = "2".equals(req.getString("inout")) ? "salerTaxNo" : "buyerTaxNo";
        String types = req.getString("invoiceType");
        JSONArray found = new JSONArray();
        for (Object o : list("invoices")) {
            JSONObject inv = (JSONObject) o;
            String date = inv.getString("invoiceDate");
            if (taxNo.equals(inv.getString(side)) && date.compareTo(req.getString("startDate")) >= 0
                    && date.compareTo(req.getString("endDate")) <= 0
                    && (types == null || types.isEmpty() || Arrays.asList(types.split(",")).contains(inv.getString("invoiceType")))) {
                found.add(inv);
            }
        }
        int size = req.getIntValue("pageSize");
        int from = (req.getIntValue("pageNo") - 1) * size;
        data.put("status", "02");
        data.put("total", found.size());
        data.put("invoices", new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))));
        return OutsideServer.success(data);
    }

    /** The purpose the Leqi platform holds for one invoice of a buyer. */
    public static JSONObject leqi_purpose_query(OutsideServer.Call call) {
        if (call.client() == null) {
            return invalidToken();
        }
        JSONObject req = call.json();
        for (Object o : list("leqi_purposes")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("taxNo").equals(req.getString("taxNo")) && p.getString("invoiceNo").equals(req.getString("invoiceNo"))
                    && String.valueOf(p.getString("invoiceCode")).equals(String.valueOf(req.getString("invoiceCode")))) {
                return OutsideServer.success(p);
            }
        }
        return OutsideServer.result("1001", "乐企平台未查询到发票" + req.getString("invoiceNo") + "的用途信息", null);
    }

    /** One page of the blacklist: every listed entry (FULL) or entries changed between the dates (INCR). */
    public static JSONObject tax_blacklist(OutsideServer.Call call) {
        if (call.client() == null) {
            return invalidToken();
        }
        JSONObject req = call.json();
        boolean full = "FULL".equals(req.getString("syncFlag"));
        JSONArray found = new JSONArray();
        for (Object o : list("blacklist")) {
            JSONObject row = (JSONObject) o;
            String date = row.getString("updateDate");
            if (full ? !"0".equals(row.getString("status"))
                    : date.compareTo(req.getString("syncStartDate")) >= 0 && date.compareTo(req.getString("syncEndDate")) <= 0) {
                found.add(row);
            }
        }
        int size = req.getIntValue("pageSize");
        int from = (req.getIntValue("pageNo") - 1) * size;
        JSONObject data = new JSONObject(true);
        data.put("total", found.size());
        data.put("list", new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))));
        return OutsideServer.success(data);
    }

    /** Takes an image notification for a bill the image system holds locked; an unlocked bill answers "unlock". */
    public static JSONObject image_notify(OutsideServer.Call call) {
        String billNo = call.json().getString("billNo");
        JSONObject bills = OutsideServer.ledger().getJSONObject("image_bills");
        String state = bills == null || billNo == null ? null : bills.getString(billNo);
        if (state == null) {
            return OutsideServer.result("2002", "单据" + billNo + "不存在", null);
        }
        return "lock".equals(state) ? OutsideServer.success(null) : OutsideServer.result("2001", "unlock", null);
    }
}
