/*
 * Deduction statistics statuses as stored in the select log, each with the string code getCode
 * returns.
 */
package kd.imc.rim.common.constant;

/**
 * 抵扣统计状态（税局用票日志 rim_select_log.statistics_status）
 */
public enum StatisticsStatusEnum {
    /** 预处理：已申请统计，税局尚未生成统计表 */
    PRE_CREATED("1"),
    /** 已创建未确认 */
    CREATED_UNCONFIRM("2"),
    /** 已创建已确认 */
    CREATED_CONFIRM("3"),
    /** 统计已确认签名 */
    CONFIRMED("4");

    private final String code;

    StatisticsStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
