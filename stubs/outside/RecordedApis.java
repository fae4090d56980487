// Stand-in for the tax bureau's invoice recording (入账) service, reached through the invoice cloud.
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger key {@code recorded}: {buyer tax no: {invoice no: {status, purpose, recordedTime}}}, the invoices the tax
 * bureau holds for a buyer and their recording state (status 0 not recorded, 1 recorded, 4 revoked).
 * {@code tax_recorded} changes that state, {@code tax_recorded_query} reads it.
 */
public final class RecordedApis {
    private RecordedApis() {
    }

    /** Submits (recorded_commit), updates (recorded_update) or revokes (recorded_revoke) the recording of each invoice. */
    public static JSONObject tax_recorded(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONObject held = held(req.getString("taxNo"));
        String op = req.getString("operateType");
        boolean commit = "recorded_commit".equals(op);
        JSONArray data = new JSONArray();
        for (Object o : req.getJSONArray("invoices")) {
            JSONObject invoice = (JSONObject) o;
            JSONObject state = held.getJSONObject(invoice.getString("invoiceNo"));
            String error = state == null ? "税局未查询到该发票" : commit && "1".equals(state.getString("status")) ? "发票已入账"
                    : !commit && !"1".equals(state.getString("status")) ? "发票未入账" : null;
            if (error == null && "recorded_revoke".equals(op)) {
                state.put("status", "4");
            } else if (error == null) {
                state.put("status", "1");
                state.put("purpose", invoice.getString("purpose"));
                state.put("recordedTime", invoice.getString("recordedTime"));
            }
            data.add(answer(invoice.getString("invoiceNo"), error, state));
        }
        return OutsideServer.success(data);
    }

    /** The recording state the bureau holds for each invoice. */
    public static JSONObject tax_recorded_query(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONObject held = held(req.getString("taxNo"));
        JSONArray data = new JSONArray();
        for (Object o : req.getJSONArray("invoices")) {
            String no = ((JSONObject) o).getString("invoiceNo");
            data.add(answer(no, held.containsKey(no) ? null : "税局未查询到该发票", held.getJSONObject(no)));
        }
        return OutsideServer.success(data);
    }

    private static JSONObject held(String taxNo) {
        JSONObject recorded = OutsideServer.ledger().getJSONObject("recorded");
        JSONObject held = recorded == null || taxNo == null ? null : recorded.getJSONObject(taxNo);
        return held == null ? new JSONObject() : held;
    }

    private static JSONObject answer(String invoiceNo, String error, JSONObject state) {
        JSONObject answer = new JSONObject();
        if (error == null) {
            answer.putAll(state);
        }
        answer.put("invoiceNo", invoiceNo);
        answer.put("errcode", error == null ? "0000" : "1001");
        answer.put("description", error == null ? "成功" : error);
        return answer;
    }
}
