package kd.imc.rim.common.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 发票云接口客户端：基础地址和账号取自参数 imc_config 分组 fpy（base_url、client_id、client_secret、encrypt_key、proxy），
 * 组织有自己的账号时取分组 fpy_组织id
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private static final String GROUP = "fpy";

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getBaseUrl() {
        return ImcConfigUtil.getValue(GROUP, "base_url");
    }

    /**
     * 全局配置：encrypt_key、client_id、client_secret
     */
    public JSONObject getGlobalConfig() {
        return (JSONObject) JSON.toJSON(ImcConfigUtil.getValue(GROUP));
    }

    /**
     * 组织的发票云账号，没有单独配置时用全局账号
     */
    public JSONObject getAwsConfig(Long orgId) {
        Map<String, String> orgConfig = ImcConfigUtil.getValue(GROUP + "_" + orgId);
        return orgConfig.isEmpty() ? getGlobalConfig() : (JSONObject) JSON.toJSON(orgConfig);
    }

    public String getAccessToken(Long orgId) {
        JSONObject config = getAwsConfig(orgId);
        return getAccessToken(config.getString("client_id"), config.getString("client_secret"));
    }

    /**
     * 获取访问令牌，失败返回null
     */
    public String getAccessToken(String clientId, String clientSecret) {
        if (StringUtils.isEmpty(clientId)) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("client_secret", clientSecret);
        JSONObject result = postAppJson(getUrl("get_token"), body.toJSONString());
        if (!ResultContant.isSuccess(result)) {
            LOGGER.info("获取token失败" + result);
            return null;
        }
        return result.getJSONObject("data").getString("access_token");
    }

    public String getUrl(String apiKey) {
        return getBaseUrl() + AwsFpyConstant.getUrl(apiKey);
    }

    public String getUrl(String apiKey, String accessToken) {
        return getUrl(apiKey) + "?access_token=" + accessToken;
    }

    /**
     * AES 加密报文，密钥为 key 的 MD5，结果 Base64；没有密钥（未取得令牌）时为null
     */
    public String encrypt(String content, String key) {
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("报文加密失败", e);
        }
    }

    /**
     * POST 报文（JSON 或加密文本），返回响应 JSON；没有报文或调用失败返回null
     */
    public JSONObject postAppJson(String url, String body) {
        if (body == null) {
            return null;
        }
        try {
            String response = HttpUtil.doPostJson(url, getProxy(), null, body);
            return StringUtils.isBlank(response) ? null : JSON.parseObject(response);
        } catch (IOException e) {
            LOGGER.error("调用发票云失败" + url, e);
            return null;
        }
    }

    /**
     * 以组织的令牌调用发票云接口
     */
    public JSONObject postAppJson(String apiKey, Long orgId, Map<String, Object> body) {
        String token = getAccessToken(orgId);
        if (StringUtils.isEmpty(token)) {
            return null;
        }
        return postAppJson(getUrl(apiKey, token), JSON.toJSONString(body));
    }

    /**
     * 代理（参数 proxy 为 host:port），未配置返回null
     */
    public Object getProxy() {
        String proxy = ImcConfigUtil.getValue(GROUP, "proxy");
        if (StringUtils.isBlank(proxy) || !proxy.contains(":")) {
            return null;
        }
        String[] hostPort = proxy.split(":");
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1].trim())));
    }
}
