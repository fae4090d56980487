/*
 * Creates a platform distributed lock named by the MD5 hex digest of an arbitrary key, so every
 * lock name is 32 characters long.
 */
package kd.imc.rim.common.utils;

import kd.bos.dlock.DLock;

/**
 * 分布式锁
 */
public class LockUtils {

    private LockUtils() {
    }

    /** 以键的MD5为锁名创建分布式锁（键可能很长，如账号加地区） */
    public static DLock createDLockByMd5(String key, String lockName) {
        return DLock.create(MD5.md5Hex(key), lockName);
    }
}
