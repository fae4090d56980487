// Stand-in for the invoice cloud's API: tokens and history invoices, answered from the run's ledger.
package outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys used here: {@code clients} {client_id: {secret, encrypt_key}}, {@code history} {client_id: [invoice …]}.
 */
public final class CloudApis {
    private CloudApis() {
    }

    private static JSONObject client(String clientId) {
        JSONObject clients = OutsideServer.ledger().getJSONObject("clients");
        return clients == null || clientId == null ? null : clients.getJSONObject(clientId);
    }

    /** Issues an access token to a known client whose secret matches. */
    public static JSONObject get_token(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject client = client(req.getString("client_id"));
        if (client == null || !client.getString("secret").equals(req.getString("client_secret"))) {
            return OutsideServer.result("0001", "client_id或client_secret错误", null);
        }
        JSONObject data = new JSONObject();
        data.put("access_token", OutsideServer.issueToken(req.getString("client_id")));
        data.put("expires_in", 7200);
        return OutsideServer.success(data);
    }

    /** One page (pageNo from 1, pageSize rows) of the history invoices kept for the token's client. */
    public static JSONObject query_invoice(OutsideServer.Call call) {
        String clientId = call.client();
        if (clientId == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONObject history = OutsideServer.ledger().getJSONObject("history");
        JSONArray all = history == null || history.getJSONArray(clientId) == null ? new JSONArray() : history.getJSONArray(clientId);
        return OutsideServer.success(OutsideServer.page(all, req.getIntValue("pageNo"), req.getIntValue("pageSize")));
    }
}
