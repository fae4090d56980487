// Stand-in for the tax channels (e-tax platform "4", Leqi "5", certificate channel): login, select, tasks, statistics.
package outside;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys read and kept up to date here:
 * {@code taxpayers} {taxNo: {account, city, sms (set: the account needs the login page), online, taxPeriod "yyyyMM",
 * confirmSecret, confirmed (the period's statistics are confirmed)}};
 * {@code invoices} [{buyerTaxNo, salerTaxNo, invoiceCode, invoiceNo, invoiceType, invoiceTypeName, invoiceDate "yyyy-MM-dd",
 * invoiceAmount, totalTaxAmount, authenticateFlag "0"/"1", taxPeriod, deductionPurpose, agricStatus}];
 * {@code tasks} {batch or task no: {taxNo, status 01 accepting / 02 done / 03 failed or discarded, description,
 * kind, deductibleMode, invoices, results}}; {@code busy} [taxNo whose tasks stay accepting].
 * Channels "4" and "5" accept selections as tasks; the others answer at once.
 */
public final class TaxApis {
    private TaxApis() {
    }

    static JSONObject section(String key) {
        JSONObject ledger = OutsideServer.ledger();
        if (ledger.getJSONObject(key) == null) {
            ledger.put(key, new JSONObject());
        }
        return ledger.getJSONObject(key);
    }

    static JSONObject taxpayer(String taxNo) {
        return taxNo == null ? null : section("taxpayers").getJSONObject(taxNo);
    }

    /** The ledger's invoices where the tax number is on the given side (buyerTaxNo or salerTaxNo). */
    private static JSONArray invoices(String taxNo, String side) {
        JSONArray all = OutsideServer.ledger().getJSONArray("invoices");
        JSONArray list = new JSONArray();
        for (int i = 0; all != null && i < all.size(); i++) {
            if (taxNo.equals(all.getJSONObject(i).getString(side))) {
                list.add(all.get(i));
            }
        }
        return list;
    }

    private static boolean busy(String taxNo) {
        JSONArray busy = OutsideServer.ledger().getJSONArray("busy");
        return busy != null && busy.contains(taxNo);
    }

    private static String period(JSONObject taxpayer) {
        String p = taxpayer.getString("taxPeriod");
        return p != null ? p : new SimpleDateFormat("yyyyMM").format(new Date());
    }

    static JSONObject unknown(String taxNo) {
        return OutsideServer.result("1002", "纳税人" + taxNo + "未在税局登记", null);
    }

    /** Logs the account in; an account with an SMS code answers status 0 (the login page is needed). */
    public static JSONObject dk_login(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject tp = taxpayer(req.getString("taxNo"));
        if (tp == null) {
            return unknown(req.getString("taxNo"));
        }
        if (!req.getString("account").equals(tp.getString("account"))) {
            return OutsideServer.result("1003", "数电账号与税号不匹配", null);
        }
        JSONObject data = new JSONObject(true);
        data.put("taxNo", req.getString("taxNo"));
        data.put("account", req.getString("account"));
        data.put("city", req.getString("city"));
        if (!tp.getBooleanValue("online") && tp.getString("sms") != null) {
            data.put("status", "0");
            data.put("loginType", "sms");
        } else {
            tp.put("online", true);
            data.put("status", "1");
        }
        return OutsideServer.success(data);
    }

    public static JSONObject dk_tax_period(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject tp = taxpayer(req.getString("taxNo"));
        if (tp == null) {
            return unknown(req.getString("taxNo"));
        }
        JSONObject data = new JSONObject();
        data.put("taxPeriod", period(tp));
        return OutsideServer.success(data);
    }

    /** Select (deductibleMode 1/3/4) or cancel (negative) invoices of the taxpayer's current period. */
    public static JSONObject dk_select(OutsideServer.Call call) {
        return accept(call.json(), "select");
    }

    /** Agricultural-product upload confirmation; always a task. */
    public static JSONObject dk_agric_handle(OutsideServer.Call call) {
        return accept(call.json(), "agric");
    }

    private static JSONObject accept(JSONObject req, String kind) {
        String taxNo = req.getString("taxNo");
        JSONObject tp = taxpayer(taxNo);
        if (tp == null) {
            return unknown(taxNo);
        }
        String mode = req.getString("deductibleMode");
        if ("select".equals(kind) && tp.getBooleanValue("confirmed") && !mode.startsWith("-")) {
            return OutsideServer.result("1004", "当期抵扣统计表已确认，不能勾选", null);
        }
        JSONObject task = new JSONObject(true);
        task.put("taxNo", taxNo);
        task.put("type", "1");
        task.put("kind", kind);
        task.put("deductibleMode", mode);
        task.put("invoices", req.getJSONArray("invoices"));
        task.put("status", "01");
        task.put("description", "任务受理中");
        section("tasks").put(req.getString("batchNo"), task);
        String dkType = req.getString("dkType");
        if ("select".equals(kind) && !"4".equals(dkType) && !"5".equals(dkType)) {
            process(task, tp);
        }
        return OutsideServer.success(taskData(task, tp));
    }

    /** The outcome per invoice; the ledger's invoices change as the tax side would change them. */
    private static void process(JSONObject task, JSONObject tp) {
        String mode = task.getString("deductibleMode");
        JSONArray results = new JSONArray();
        if (task.getJSONArray("kept") != null) {
            results.addAll(task.getJSONArray("kept"));
        }
        int ok = results.size();
        for (Object o : task.getJSONArray("invoices")) {
            JSONObject req = (JSONObject) o;
            JSONObject inv = find(invoices(task.getString("taxNo"), "buyerTaxNo"), req.getString("invoiceCode"), req.getString("invoiceNo"));
            String error = null;
            if (inv == null) {
                error = "税局未查询到该发票";
            } else if ("agric".equals(task.getString("kind"))) {
                inv.put("agricStatus", mode);
            } else if (mode.startsWith("-")) {
                if (!"1".equals(inv.getString("authenticateFlag"))) {
                    error = "发票未勾选，不能撤销";
                } else {
                    inv.put("authenticateFlag", "0");
                    inv.remove("taxPeriod");
                }
            } else if ("1".equals(inv.getString("authenticateFlag"))) {
                error = "发票已勾选";
            } else if (inv.getString("invoiceDate") != null && inv.getString("invoiceDate").replace("-", "")
                    .substring(0, 6).compareTo(period(tp)) > 0) {
                error = "开票日期晚于税款所属期";
            } else if (decimal(req, "effectiveTaxAmount").compareTo(decimal(inv, "totalTaxAmount")) > 0) {
                error = "有效抵扣税额大于发票税额";
            } else {
                inv.put("authenticateFlag", "1");
                inv.put("taxPeriod", period(tp));
                inv.put("deductionPurpose", "4".equals(mode) ? "2" : "3".equals(mode) ? "3" : "1");
                inv.put("effectiveTaxAmount", decimal(req, "effectiveTaxAmount"));
            }
            JSONObject r = new JSONObject(true);
            r.put("invoiceCode", req.getString("invoiceCode"));
            r.put("invoiceNo", req.getString("invoiceNo"));
            r.put("result", error == null ? "1" : "0");
            r.put("message", error == null ? "处理成功" : error);
            ok += error == null ? 1 : 0;
            results.add(r);
        }
        task.put("results", results);
        task.put("status", "02");
        task.put("description", "成功" + ok + "张，失败" + (results.size() - ok) + "张");
    }

    private static JSONObject taskData(JSONObject task, JSONObject tp) {
        JSONObject data = new JSONObject(true);
        String status = task.getString("status");
        data.put("status", "01".equals(status) ? "processing" : "03".equals(status) ? "discarded" : "done");
        data.put("taxPeriod", period(tp));
        data.put("invoices", task.getJSONArray("results"));
        data.put("message", task.getString("description"));
        return data;
    }

    private static JSONObject find(JSONArray list, String code, String no) {
        for (Object o : list) {
            JSONObject inv = (JSONObject) o;
            if (no != null && no.equals(inv.getString("invoiceNo"))
                    && (code == null || code.isEmpty() || code.equals(inv.getString("invoiceCode")))) {
                return inv;
            }
        }
        return null;
    }

    private static BigDecimal decimal(JSONObject o, String key) {
        BigDecimal v = o.getBigDecimal(key);
        return v == null ? BigDecimal.ZERO : v;
    }

    /** A task's result; a task still in process is handled now unless its taxpayer is busy. */
    public static JSONObject dk_result(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject task = section("tasks").getJSONObject(req.getString("batchNo"));
        JSONObject tp = taxpayer(req.getString("taxNo"));
        if (task == null || tp == null) {
            return OutsideServer.result("1005", "任务不存在", null);
        }
        if ("01".equals(task.getString("status")) && !busy(req.getString("taxNo"))) {
            process(task, tp);
        }
        return OutsideServer.success(taskData(task, tp));
    }

    /** Discards tasks still in process; per number {batchNo, result, message}. */
    public static JSONObject dk_discard(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONArray data = new JSONArray();
        for (Object no : req.getJSONArray("batchNos")) {
            JSONObject task = section("tasks").getJSONObject(String.valueOf(no));
            String error = task == null || task.getString("taxNo") != null && !req.getString("taxNo").equals(task.getString("taxNo"))
                    ? "任务不存在" : !"01".equals(task.getString("status")) ? "任务已处理完成，不能作废" : null;
            if (error == null) {
                task.put("status", "03");
                task.put("description", "任务已作废");
            }
            data.add(outcome(no, error, "作废成功"));
        }
        return OutsideServer.success(data);
    }

    /**
     * Accepts tasks again: a handled selection's failed invoices are handled anew (its successes are kept), a failed
     * download task is done again; per number {batchNo, result, message}.
     */
    public static JSONObject dk_task_reapply(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONArray data = new JSONArray();
        for (Object no : req.getJSONArray("batchNos")) {
            JSONObject task = section("tasks").getJSONObject(String.valueOf(no));
            String error = task == null ? "任务不存在" : task.containsKey("invoices") ? retrySelect(task)
                    : !"03".equals(task.getString("status")) ? "任务未失败，不能重试" : null;
            if (error == null && !task.containsKey("invoices")) {
                task.put("status", "02");
                task.put("description", "任务已重新受理");
            }
            data.add(outcome(no, error, "重新受理成功"));
        }
        return OutsideServer.success(data);
    }

    /** {batchNo, result 1/0, message}: done when there is no error. */
    private static JSONObject outcome(Object no, String error, String done) {
        JSONObject r = new JSONObject(true);
        r.put("batchNo", no);
        r.put("result", error == null ? "1" : "0");
        r.put("message", error == null ? done : error);
        return r;
    }

    private static String retrySelect(JSONObject task) {
        if (!"02".equals(task.getString("status"))) {
            return "任务未处理完成，不能重试";
        }
        JSONArray failed = new JSONArray();
        JSONArray kept = new JSONArray();
        for (Object o : task.getJSONArray("results")) {
            JSONObject r = (JSONObject) o;
            if ("1".equals(r.getString("result"))) {
                kept.add(r);
            } else {
                failed.add(find(task.getJSONArray("invoices"), r.getString("invoiceCode"), r.getString("invoiceNo")));
            }
        }
        if (failed.isEmpty()) {
            return "任务没有失败的发票";
        }
        task.put("invoices", failed);
        task.put("kept", kept);
        task.put("status", "01");
        task.put("description", "任务受理中");
        return null;
    }

    /** Acceptance state of tasks: 01 accepting, 02 done, 03 failed or discarded; unknown numbers are left out. */
    public static JSONObject dk_task_query(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONArray data = new JSONArray();
        for (Object no : req.getJSONArray("batchNos")) {
            JSONObject task = section("tasks").getJSONObject(String.valueOf(no));
            if (task != null) {
                JSONObject r = new JSONObject(true);
                r.put("batchNo", no);
                r.put("status", task.getString("status"));
                r.put("description", task.getString("description"));
                data.add(r);
            }
        }
        return OutsideServer.success(data);
    }

    /** Statistics of the current period (apply), or their confirmation with the confirmation secret. */
    public static JSONObject dk_statistics(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject tp = taxpayer(req.getString("taxNo"));
        if (tp == null) {
            return unknown(req.getString("taxNo"));
        }
        if ("confirm".equals(req.getString("operate"))) {
            String secret = tp.getString("confirmSecret");
            if (secret != null && !secret.equals(req.getString("confirmSecret"))) {
                return OutsideServer.result("1006", "统计确认密码错误", null);
            }
            tp.put("confirmed", true);
        }
        Map<String, JSONObject> byType = new LinkedHashMap<>();
        for (Object o : invoices(req.getString("taxNo"), "buyerTaxNo")) {
            JSONObject inv = (JSONObject) o;
            if (!"1".equals(inv.getString("authenticateFlag")) || !period(tp).equals(inv.getString("taxPeriod"))) {
                continue;
            }
            String type = inv.getString("invoiceTypeName") != null ? inv.getString("invoiceTypeName") : inv.getString("invoiceType");
            JSONObject row = byType.computeIfAbsent(type, k -> {
                JSONObject r = new JSONObject(true);
                r.put("fplx", k);
                r.put("fs", 0);
                r.put("je", BigDecimal.ZERO);
                r.put("se", BigDecimal.ZERO);
                r.put("yxse", BigDecimal.ZERO);
                return r;
            });
            row.put("fs", row.getIntValue("fs") + 1);
            row.put("je", row.getBigDecimal("je").add(decimal(inv, "invoiceAmount")));
            row.put("se", row.getBigDecimal("se").add(decimal(inv, "totalTaxAmount")));
            row.put("yxse", row.getBigDecimal("yxse").add(inv.containsKey("effectiveTaxAmount")
                    ? decimal(inv, "effectiveTaxAmount") : decimal(inv, "totalTaxAmount")));
        }
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", period(tp));
        data.put("status", tp.getBooleanValue("confirmed") ? "confirmed" : "created");
        data.put("tjxx", new JSONArray(new java.util.ArrayList<Object>(byType.values())));
        return OutsideServer.success(data);
    }

    /** Deductible input invoices of a tax period (synctype 03) or an invoice-date range "start,end" (04). */
    public static JSONObject dk_query_invoices(OutsideServer.Call call) {
        JSONObject req = call.json();
        if (taxpayer(req.getString("taxNo")) == null) {
            return unknown(req.getString("taxNo"));
        }
        JSONObject opt = req.getJSONObject("searchOpt") == null ? new JSONObject() : req.getJSONObject("searchOpt");
        String condition = req.getString("synccondition");
        JSONArray data = new JSONArray();
        for (Object o : invoices(req.getString("taxNo"), "buyerTaxNo")) {
            JSONObject inv = (JSONObject) o;
            String date = inv.getString("invoiceDate");
            boolean match = "03".equals(req.getString("synctype"))
                    ? condition.replace("-", "").equals(inv.getString("taxPeriod"))
                    : date != null && date.compareTo(condition.split(",")[0]) >= 0 && date.compareTo(condition.split(",")[1]) <= 0;
            match &= opt.getString("invoiceType") == null || opt.getString("invoiceType").equals(inv.getString("invoiceType"));
            match &= opt.getString("invoiceNo") == null || opt.getString("invoiceNo").equals(inv.getString("invoiceNo"));
            if (match) {
                data.add(inv);
            }
        }
        return OutsideServer.success(data);
    }

    /** One page of input (dataType 1) or output (2) invoices in an invoice-date range. */
    public static JSONObject dk_full_invoices(OutsideServer.Call call) {
        JSONObject req = call.json();
        if (taxpayer(req.getString("taxNo")) == null) {
            return unknown(req.getString("taxNo"));
        }
        JSONObject opt = req.getJSONObject("searchOpt");
        String no = opt.getString("invoiceNo") != null ? opt.getString("invoiceNo") : opt.getString("qdInvoiceNo");
        JSONArray all = new JSONArray();
        for (Object o : invoices(req.getString("taxNo"), "2".equals(opt.getString("dataType")) ? "salerTaxNo" : "buyerTaxNo")) {
            JSONObject inv = (JSONObject) o;
            String date = inv.getString("invoiceDate");
            if ((no == null || no.equals(inv.getString("invoiceNo")))
                    && (opt.getString("invoiceType") == null || opt.getString("invoiceType").equals(inv.getString("invoiceType")))
                    && (opt.getString("startTime") == null || date != null && date.compareTo(opt.getString("startTime")) >= 0)
                    && (opt.getString("endTime") == null || date != null && date.compareTo(opt.getString("endTime")) <= 0)) {
                all.add(inv);
            }
        }
        int size = Math.max(1, opt.getIntValue("pageSize"));
        int pageNo = Math.max(1, opt.getIntValue("pageNo"));
        JSONObject r = OutsideServer.success(OutsideServer.page(all, pageNo, size));
        r.put("pageNo", pageNo);
        r.put("pageSize", size);
        r.put("totalElement", all.size());
        return r;
    }
}
