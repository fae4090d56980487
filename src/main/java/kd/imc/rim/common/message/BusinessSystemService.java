/*
 * Finds a connected business system by code and encrypts or decrypts its message data.
 * getBusinessSystemByCode throws a parameter error for an unknown code, and getDecryptData reads
 * secret_key from the object it returns. Encryption uses AES/ECB/PKCS5Padding keyed by the MD5
 * digest of the secret, with Base64 text on the wire.
 */
package kd.imc.rim.common.message;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 对接的业务系统（rim_business_system：编码 number、名称 name、报文密钥 secret_key）。
 * 配置了密钥的系统，报文以 AES（密钥为 secret_key 的 MD5）加密后 Base64 传输；未配置则为明文
 */
public class BusinessSystemService {

    private BusinessSystemService() {
    }

    public static DynamicObject getBusinessSystemByCode(String businessSystemCode) {
        DynamicObject system = QueryServiceHelper.queryOne("rim_business_system", "id,number,name,secret_key",
                new QFilter[]{new QFilter("number", "=", businessSystemCode)});
        // Callers can rely on a non-null result; an unknown code throws MsgException with the
        // PARAM_ERROR code.
        if (system == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "业务系统“%s”不存在。", "BusinessSystemService_0", "imc-rim-formplugin"), businessSystemCode));
        }
        return system;
    }

    /**
     * mode 0 加密（返回给业务系统的 JSON 数据），1 解密（业务系统传入的数据）；
     * 业务系统未配置密钥时不加解密，返回的数据为 JSON 对象
     */
    public static Object getDecryptData(DynamicObject businessSys, int mode, String data) {
        String key = businessSys == null ? null : businessSys.getString("secret_key");
        // Without a key or data nothing is encrypted: mode 0 with non-empty data parses it as JSON
        // and returns the object, and otherwise the data string is returned unchanged, even when
        // null or empty.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(data)) {
            return mode == 0 && StringUtils.isNotEmpty(data) ? JSON.parse(data) : data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the secret;
            // any mode other than 0 decrypts.
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            if (mode == 0) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            }
            // Trims surrounding whitespace before Base64 decoding and reads the plaintext as
            // UTF-8.
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("业务数据解密失败，请检查密钥。", "BusinessSystemService_1", "imc-rim-formplugin"));
        }
    }
}
