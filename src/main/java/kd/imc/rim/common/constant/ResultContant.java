package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * 结果报文：errcode、description、data，成功码 0000
 */
public class ResultContant {

    public static final String SUCCESS = "0000";

    private ResultContant() {
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }

    public static boolean isSuccess(JSONObject result) {
        return result != null && SUCCESS.equals(result.getString("errcode"));
    }
}
