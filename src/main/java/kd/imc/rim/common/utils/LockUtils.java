package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dlock.DLock;

/**
 * 分布式锁
 */
public class LockUtils {

    private LockUtils() {
    }

    /**
     * 以键的 MD5 建锁
     */
    public static DLock createDLockByMd5(String key, String lockName) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return DLock.create(hex.toString(), lockName);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
