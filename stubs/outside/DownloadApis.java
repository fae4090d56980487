// Stand-in for the tax channels' download side (invoice download, Leqi purposes), the tax blacklist source and the image system.
package outside;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys used here, shared with {@link TaxApis}: {@code taxpayers} {taxNo: {…}}; {@code invoices} [invoice with
 * buyerTaxNo, salerTaxNo, invoiceType (cloud type), invoiceDate yyyy-MM-dd, authenticateFlag, deductionPurpose, taxPeriod
 * yyyyMM, selectTime …]; {@code tasks} {task no: {taxNo, status 01 accepting / 02 done / 03 failed, description,
 * files (invoice numbers of a file task)}}, added to by the apply APIs;
 * {@code busy} [taxNo whose tasks stay accepting]. Own keys: {@code blacklist} [{taxNo, name, reason, updateDate,
 * status 1 in / 0 out}]; {@code image_bills} {billNo: lock | unlock}.
 */
public final class DownloadApis {
    private DownloadApis() {
    }

    private static JSONArray list(String key) {
        JSONArray a = OutsideServer.ledger().getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /**
     * One page of a taxpayer's invoices in a period: input (inout other than 2, it is the buyer) or output (the seller),
     * of the comma-listed types if given; for a file task, the file addresses of its invoices. A busy taxpayer, or a task still accepting or failed, answers that status.
     */
    public static JSONObject dk_invoice_download(OutsideServer.Call call) {
        JSONObject req = call.json();
        String taxNo = req.getString("taxNo");
        if (TaxApis.taxpayer(taxNo) == null) {
            return TaxApis.unknown(taxNo);
        }
        JSONObject tasks = OutsideServer.ledger().getJSONObject("tasks");
        JSONObject task = tasks == null || req.getString("taskNo") == null ? null : tasks.getJSONObject(req.getString("taskNo"));
        JSONObject data = new JSONObject(true);
        if (list("busy").contains(taxNo) || task != null && !"02".equals(task.getString("status"))) {
            boolean failed = task != null && "03".equals(task.getString("status"));
            data.put("status", failed ? "03" : "01");
            data.put("description", task != null && task.getString("description") != null ? task.getString("description")
                    : failed ? "任务失败" : "任务受理中");
            return OutsideServer.success(data);
        }
        String side = "2".equals(req.getString("inout")) ? "salerTaxNo" : "buyerTaxNo";
        String types = req.getString("invoiceType");
        JSONArray files = task == null ? null : task.getJSONArray("files");
        JSONArray found = new JSONArray();
        for (Object o : list("invoices")) {
            JSONObject inv = (JSONObject) o;
            String date = inv.getString("invoiceDate");
            if (files != null) {
                if (taxNo.equals(inv.getString(side)) && files.contains(inv.getString("invoiceNo"))) {
                    JSONObject file = new JSONObject(true);
                    file.put("invoiceNo", inv.getString("invoiceNo"));
                    for (String type : new String[]{"Pdf", "Ofd", "Xml"}) {
                        file.put("tax" + type + "Url", "/tax-files/" + taxNo + "/" + inv.getString("invoiceNo") + "." + type.toLowerCase());
                    }
                    found.add(file);
                }
            } else if (taxNo.equals(inv.getString(side)) && date.compareTo(req.getString("startDate")) >= 0
                    && date.compareTo(req.getString("endDate")) <= 0
                    && (types == null || types.isEmpty() || Arrays.asList(types.split(",")).contains(inv.getString("invoiceType")))) {
                found.add(inv);
            }
        }
        data.put("status", "02");
        data.put("total", found.size());
        data.put("invoices", OutsideServer.page(found, req.getIntValue("pageNo"), req.getIntValue("pageSize")));
        return OutsideServer.success(data);
    }

    /** Accepts a download task for a registered taxpayer; it is done at once unless the taxpayer is busy. */
    public static JSONObject dk_down_apply(OutsideServer.Call call) {
        return accept(call.json(), null);
    }

    /** Accepts a task for the tax-bureau files (pdf, ofd, xml) of the listed invoices. */
    public static JSONObject dk_file_apply(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONArray files = new JSONArray();
        for (Object o : req.getJSONArray("invoices")) {
            files.add(((JSONObject) o).getString("invoiceNo"));
        }
        return accept(req, files);
    }

    private static JSONObject accept(JSONObject req, JSONArray files) {
        String taxNo = req.getString("taxNo");
        if (TaxApis.taxpayer(taxNo) == null) {
            return TaxApis.unknown(taxNo);
        }
        JSONObject tasks = TaxApis.section("tasks");
        String taskNo = "XZ" + (tasks.size() + 1);
        JSONObject task = new JSONObject(true);
        task.put("taxNo", taxNo);
        task.put("status", list("busy").contains(taxNo) ? "01" : "02");
        task.put("files", files);
        tasks.put(taskNo, task);
        JSONObject data = new JSONObject(true);
        data.put("taskNo", taskNo);
        return OutsideServer.success(data);
    }

    /** The purpose (select state, deduction purpose, tax period) the Leqi platform holds for one invoice of a buyer. */
    public static JSONObject lq_purpose_query(OutsideServer.Call call) {
        JSONObject req = call.json();
        for (Object o : list("invoices")) {
            JSONObject inv = (JSONObject) o;
            if (req.getString("taxNo").equals(inv.getString("buyerTaxNo")) && inv.getString("invoiceNo").equals(req.getString("invoiceNo"))
                    && String.valueOf(inv.getString("invoiceCode")).equals(String.valueOf(req.getString("invoiceCode")))) {
                return OutsideServer.success(inv);
            }
        }
        return OutsideServer.result("1001", "乐企平台未查询到发票" + req.getString("invoiceNo") + "的用途信息", null);
    }

    /** One page of the blacklist: every listed entry (FULL) or entries changed between the dates (INCR). */
    public static JSONObject tax_blacklist(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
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
        JSONObject data = new JSONObject(true);
        data.put("total", found.size());
        data.put("list", OutsideServer.page(found, req.getIntValue("pageNo"), req.getIntValue("pageSize")));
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
