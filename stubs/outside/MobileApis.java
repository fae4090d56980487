// Stand-in for the invoice cloud's APIs behind mobile collection, the AI customer service and history sync.
package outside;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys used here: {@code clients} {client_id: {secret, encrypt_key}} (see CloudApis);
 * {@code tax_invoices} [{invoiceCode, invoiceNo, invoiceDate, invoiceAmount, totalAmount, checkCode, invoiceType,
 * serialNo?, …}] the invoices the tax bureau knows; {@code block_chain} {txHash: {invoiceCode, invoiceNo, invoiceDate,
 * amount, totalAmount, checkCode}}; {@code his_sync} {clientId: {expenses: [{expenseId, expenseNum, dataDate,
 * invoices: [{serialNo, fileId?, …}]}], invoices: [...]}} the old system's data; {@code files} {fileId: text}.
 */
public final class MobileApis {
    /** userKey issued by get_user_key → client_id. */
    private static final Map<String, String> USER_KEYS = new HashMap<>();

    private MobileApis() {
    }

    private static JSONObject ledger(String key) {
        JSONObject v = OutsideServer.ledger().getJSONObject(key);
        return v == null ? new JSONObject() : v;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameAmount(Object a, Object b) {
        return a != null && b != null && new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
    }

    /** A user key for a known client whose sign is md5(client_id + secret + timestamp). */
    public static JSONObject get_user_key(OutsideServer.Call call) {
        JSONObject req = call.json();
        JSONObject client = ledger("clients").getJSONObject(req.getString("client_id"));
        if (client == null || !md5(req.getString("client_id") + client.getString("secret") + req.getString("timestamp"))
                .equals(req.getString("sign"))) {
            return OutsideServer.result("0001", "签名错误", null);
        }
        String userKey = md5(req.getString("client_id") + req.getString("eid") + req.getString("linkKey"));
        USER_KEYS.put(userKey, req.getString("client_id"));
        JSONObject data = new JSONObject();
        data.put("userKey", userKey);
        return OutsideServer.success(data);
    }

    /** The block-chain invoice of the hash, when the user key is known and number and amount agree. */
    public static JSONObject block_chain_check(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        if (!USER_KEYS.containsKey(req.getString("userKey"))) {
            return OutsideServer.result("0001", "userKey无效", null);
        }
        JSONObject invoice = ledger("block_chain").getJSONObject(req.getString("txHash"));
        if (invoice == null || !invoice.getString("invoiceNo").equals(req.getString("invoiceNo"))
                || !sameAmount(invoice.get("totalAmount"), req.get("totalAmount"))) {
            return OutsideServer.result("0009", "区块链发票不存在", null);
        }
        return OutsideServer.success(invoice);
    }

    /** Verifies an invoice against the tax bureau's: the date and the amount or the check code's last six digits. */
    public static JSONObject check_invoice(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONArray known = OutsideServer.ledger().getJSONArray("tax_invoices");
        for (int i = 0; known != null && i < known.size(); i++) {
            JSONObject inv = known.getJSONObject(i);
            if (!inv.getString("invoiceNo").equals(req.getString("invoiceNo"))
                    || !String.valueOf(inv.getString("invoiceCode")).equals(String.valueOf(req.getString("invoiceCode")))) {
                continue;
            }
            String checkCode = inv.getString("checkCode");
            boolean dateOk = inv.getString("invoiceDate").replace("-", "").equals(String.valueOf(req.getString("invoiceDate")).replace("-", ""));
            boolean amountOk = req.get("invoiceAmount") == null || sameAmount(inv.get("invoiceAmount"), req.get("invoiceAmount"));
            boolean codeOk = req.getString("checkCode") == null || checkCode != null && checkCode.endsWith(req.getString("checkCode"));
            if (!dateOk || !amountOk || !codeOk) {
                return OutsideServer.result("0006", "查验信息不一致：" + (dateOk ? "" : "开票日期 ") + (amountOk ? "" : "金额 ")
                        + (codeOk ? "" : "校验码"), null);
            }
            JSONObject data = (JSONObject) inv.clone();
            data.putIfAbsent("serialNo", md5(inv.getString("invoiceCode") + inv.getString("invoiceNo")));
            return OutsideServer.success(data);
        }
        return OutsideServer.result("0009", "查无此票", null);
    }

    /** The AI customer service's session for the decrypted user context. */
    public static JSONObject ai_send_info(OutsideServer.Call call) {
        String clientId = call.client();
        if (clientId == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json(ledger("clients").getJSONObject(clientId).getString("encrypt_key"));
        JSONObject data = new JSONObject();
        data.put("sessionId", md5(req.getString("key") + req.getString("caption")));
        data.put("greeting", "您好，" + req.getString("name") + "！这里是" + req.getString("appName") + "·" + req.getString("caption") + "智能客服");
        data.put("taxNo", req.getString("taxNo"));
        data.put("version", req.getString("version"));
        data.put("sidebar", req.getString("sidebar"));
        data.put("licensed", !req.getString("productNo").isEmpty());
        return OutsideServer.success(data);
    }

    private static JSONObject history(OutsideServer.Call call) {
        JSONObject h = ledger("his_sync").getJSONObject(call.json().getString("clientId"));
        return h == null ? new JSONObject() : h;
    }

    /** One expense of the old system with its invoices; 9996 when it or its invoices are gone. */
    public static JSONObject his_expense(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONArray expenses = history(call).getJSONArray("expenses");
        for (int i = 0; expenses != null && i < expenses.size(); i++) {
            JSONObject e = expenses.getJSONObject(i);
            if (e.getString("expenseId").equals(call.json().getString("expenseId")) && e.getJSONArray("invoices") != null
                    && !e.getJSONArray("invoices").isEmpty()) {
                return OutsideServer.success(e);
            }
        }
        return OutsideServer.result("9996", "单据的发票不存在", null);
    }

    /** The old system's invoices with the serial numbers asked for (free ones and those on expenses). */
    public static JSONObject his_invoice(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONArray wanted = call.json().getJSONArray("serialNos");
        JSONObject h = history(call);
        JSONArray all = new JSONArray();
        if (h.getJSONArray("invoices") != null) {
            all.addAll(h.getJSONArray("invoices"));
        }
        JSONArray expenses = h.getJSONArray("expenses");
        for (int i = 0; expenses != null && i < expenses.size(); i++) {
            all.addAll(expenses.getJSONObject(i).getJSONArray("invoices"));
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            if (wanted != null && wanted.contains(all.getJSONObject(i).getString("serialNo"))) {
                found.add(all.get(i));
            }
        }
        JSONObject data = new JSONObject();
        data.put("invoices", found);
        return OutsideServer.success(data);
    }

    /** One page (pageNo from 1) of the expense ids of a client's data date. */
    public static JSONObject his_expense_list(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        JSONObject req = call.json();
        JSONArray expenses = history(call).getJSONArray("expenses");
        JSONArray ofDate = new JSONArray();
        for (int i = 0; expenses != null && i < expenses.size(); i++) {
            if (req.getString("dataDate").equals(expenses.getJSONObject(i).getString("dataDate"))) {
                JSONObject e = new JSONObject();
                e.put("expenseId", expenses.getJSONObject(i).getString("expenseId"));
                ofDate.add(e);
            }
        }
        JSONObject data = new JSONObject();
        data.put("expenses", OutsideServer.page(ofDate, req.getIntValue("pageNo"), req.getIntValue("pageSize")));
        return OutsideServer.success(data);
    }

    /** A stored invoice file, Base64. */
    public static JSONObject download_file(OutsideServer.Call call) {
        if (call.client() == null) {
            return OutsideServer.noToken();
        }
        String fileId = call.json().getString("fileId");
        String text = ledger("files").getString(fileId);
        if (text == null) {
            return OutsideServer.result("0009", "文件不存在", null);
        }
        JSONObject data = new JSONObject();
        data.put("fileName", fileId + ".pdf");
        data.put("content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return OutsideServer.success(data);
    }
}
