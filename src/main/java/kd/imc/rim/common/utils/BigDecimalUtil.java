package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具类
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 转为BigDecimal：空值、空串和非数字都视为0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 两位小数的金额文本
     */
    public static String decimalFormat(BigDecimal value) {
        return transDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
