package kd.imc.rim.common.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 编号工具
 */
public class UUID {

    private UUID() {
    }

    /**
     * 小于 bound 的随机数
     */
    public static int getOneRandom(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
