/*
 * Generates identifiers: random 32-character strings, timestamped batch numbers, and bill numbers
 * whose sequence is kept in the shared cache under a distributed lock.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dlock.DLock;

/**
 * 编号工具类：流水号、批次号和单据编号
 */
public class UUID {

    /** 单据编号流水在共享缓存中保留的秒数（前缀含日期，隔天即换新前缀） */
    private static final int NUMBER_SEQ_SECONDS = 2 * 24 * 3600;

    private UUID() {
    }

    /** 32位无分隔符的随机串 */
    public static String randomUUID() {
        // The class itself is named UUID, so the JDK class must be fully qualified; removing the
        // dashes leaves 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 单据编号：前缀加4位流水，流水按 缓存键+实体+前缀 递增
     */
    public static String getNumber(String prefix, String cacheKey, String entityId) {
        // The counter key joins cache key, entity and prefix, so each combination counts on its
        // own.
        String key = cacheKey + "_" + entityId + "_" + prefix;
        try (DLock lock = DLock.create(key)) {
            // The lock serializes the read-increment-write across nodes; without it, two callers
            // could read the same value and issue the same number. try-with-resources releases the
            // lock on return.
            lock.lock();
            // Example: the cache holds "7", so seq is 8 and the number is prefix + "0008"; %04d
            // pads to at least four digits, so 10000 prints as five.
            int seq = BigDecimalUtil.transDecimal(CacheHelper.get(key)).intValue() + 1;
            // The counter is stored with a lifetime of NUMBER_SEQ_SECONDS.
            CacheHelper.put(key, String.valueOf(seq), NUMBER_SEQ_SECONDS);
            return prefix + String.format("%04d", seq);
        }
    }

    /** 批次号：毫秒时间加4位随机数 */
    public static String getBatchNo() {
        // A new SimpleDateFormat is made per call because that class is not thread-safe. The
        // result is 17 timestamp digits plus 4 random digits, 21 characters in all.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", getOneRandom(10000));
    }

    public static String getBatchNo(String prefix) {
        return prefix + getBatchNo();
    }

    /** 按税号生成的任务批次号 */
    public static String getBatchNoByTaxNo(String taxNo) {
        return taxNo + getBatchNo();
    }

    /** [0, bound) 内的随机数 */
    public static int getOneRandom(int bound) {
        // bound must be positive; ThreadLocalRandom throws IllegalArgumentException for zero or a
        // negative value.
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
