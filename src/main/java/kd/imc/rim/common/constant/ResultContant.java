/*
 * Builds and checks result JSON with errcode and description, plus data when one is given. Only
 * "0000" counts as success.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * 结果报文：errcode（"0000" 为成功）、description、data
 */
public class ResultContant {

    private static final String SUCCESS = "0000";

    private ResultContant() {
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }

    public static JSONObject createJSONObject(String errcode, String description, Object data) {
        // Builds the base result first and then adds "data", so both overloads produce the same
        // errcode and description keys.
        JSONObject result = createJSONObject(errcode, description);
        result.put("data", data);
        return result;
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(SUCCESS, "成功");
    }

    public static JSONObject createSuccessJSONObject(Object data) {
        return createJSONObject(SUCCESS, "成功", data);
    }

    public static boolean isSuccess(JSONObject result) {
        // A null result or an errcode other than "0000" gives false, so callers can test a missing
        // response without a null check.
        return result != null && SUCCESS.equals(result.getString("errcode"));
    }
}
