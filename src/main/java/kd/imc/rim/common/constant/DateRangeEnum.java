/*
 * Date ranges for matching rules, each with a stored code and a display name; fromCode turns a
 * stored code back into its constant.
 */
package kd.imc.rim.common.constant;

/**
 * 日期范围（匹配规则的入库日期 store_date）
 */
public enum DateRangeEnum {
    ONE_MONTH("1", "近一个月"),
    THREE_MONTHS("2", "近三个月"),
    HALF_YEAR("3", "近半年"),
    ONE_YEAR("4", "近一年"),
    /** 自定义：起止日期另存 */
    CUSTOMIZE("5", "自定义");

    private final String code;
    private final String name;

    DateRangeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** 编码对应的范围，未知编码为null */
    public static DateRangeEnum fromCode(String code) {
        // equals is called on the constant's own code, so a null or unknown code matches nothing
        // and returns null instead of throwing.
        for (DateRangeEnum range : values()) {
            if (range.code.equals(code)) {
                return range;
            }
        }
        return null;
    }
}
