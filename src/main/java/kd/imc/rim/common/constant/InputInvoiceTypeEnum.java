package kd.imc.rim.common.constant;

/**
 * 进项发票类型：编码、名称、发票云类型
 */
public enum InputInvoiceTypeEnum {
    ORDINARY_ELECTRON(1L, "增值税电子普通发票", "1"),
    SPECIAL_PAPER(4L, "增值税专用发票", "4"),
    ELECTRIC_ORDINARY(26L, "电子发票（普通发票）", "26"),
    ELECTRIC_SPECIAL(27L, "电子发票（增值税专用发票）", "27");

    private final Long code;
    private final String name;
    private final String awsType;

    InputInvoiceTypeEnum(Long code, String name, String awsType) {
        this.code = code;
        this.name = name;
        this.awsType = awsType;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAwsType() {
        return awsType;
    }

    /**
     * 根据发票云类型获取发票类型编码，未知类型返回null
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType.equals(awsType)) {
                return type.code;
            }
        }
        return null;
    }
}
