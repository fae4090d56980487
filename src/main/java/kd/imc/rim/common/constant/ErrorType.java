/*
 * Pairs each error code with its user message. The codes are distinct four-digit strings and none
 * equals the success code "0000", so a result built from any of them fails
 * ResultContant.isSuccess.
 */
package kd.imc.rim.common.constant;

/**
 * 错误类型：错误码和提示信息（成功的错误码为 "0000"，见 ResultContant）
 */
public enum ErrorType {
    FAIL("0001", "操作失败"),
    PARAM_NULL("0002", "参数不能为空"),
    PARAM_ERROR("0003", "参数错误"),
    NEED_LOGIN("1101", "请先登录电子税务局"),
    TAXNO_NULL("1102", "购方税号为空"),
    SMALL_SCALE_TAXPAYER_DEDUCT("1103", "小规模纳税人不支持抵扣勾选"),
    SMALL_SCALE_TAXPAYER_DOWN("1104", "小规模纳税人不支持下载进项发票"),
    AGRIC_HANDLE_NONSUPPORT("1105", "当前收票通道不支持农产品处理"),
    REPEAT_MATCH_INSTOCK("1201", "同一入库单正在保存匹配，请稍后再试"),
    REPEAT_SAVE_INVOICE("1202", "同一发票正在入库，不能并发入库，请稍后再试");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
