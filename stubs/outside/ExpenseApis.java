// Stand-in for the expense system behind the invoice cloud: status callbacks and bill-deletion pushes.
package outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Ledger key used here: {@code expenses} {expenseId: {expenseNum, status, serialNos, deleted}}; the calls update it.
 * Both APIs need a token from {@code get_token}.
 */
public final class ExpenseApis {
    private ExpenseApis() {
    }

    private static JSONObject expense(String expenseId) {
        JSONObject expenses = OutsideServer.ledger().getJSONObject("expenses");
        return expenses == null || expenseId == null ? null : expenses.getJSONObject(expenseId);
    }

    /** The expense side takes the bill's new status and the invoices still bound to it. */
    public static JSONObject expense_callback(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONObject bill = expense(req.getString("expenseId"));
        if (bill == null) {
            return OutsideServer.result("0001", "报销单不存在", null);
        }
        if (!bill.getString("expenseNum").equals(req.getString("expenseNum"))) {
            return OutsideServer.result("0003", "报销单号不一致", null);
        }
        bill.put("status", req.getString("status"));
        bill.put("serialNos", req.getJSONArray("serialNos"));
        JSONObject data = new JSONObject(true);
        data.put("expenseId", req.getString("expenseId"));
        data.put("status", req.getString("status"));
        data.put("invoiceCount", req.getJSONArray("serialNos").size());
        return OutsideServer.success(data);
    }

    /** A bill deleted on the expense side is marked deleted. */
    public static JSONObject push_bds(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONObject bill = expense(req.getString("expenseId"));
        if (bill == null) {
            return OutsideServer.result("0001", "报销单不存在", null);
        }
        bill.put("deleted", true);
        JSONObject data = new JSONObject(true);
        data.put("expenseId", req.getString("expenseId"));
        data.put("deleted", true);
        return OutsideServer.success(data);
    }
}
