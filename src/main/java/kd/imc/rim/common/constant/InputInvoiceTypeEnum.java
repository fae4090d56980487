/*
 * Catalogue of input invoice types. Each type links a numeric id, which is also the invoice-type
 * base-data id, to a display name, the type name used in cloud interface messages, and the entity
 * that holds its detail data. Private arrays group the types by business rule. The can/needs/is
 * checks test membership in those groups, and the get...Types methods flatten groups into id
 * arrays for queries and type trees. All lookups scan values() in declaration order.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 进项发票类型：编码（发票主表 invoice_type，即发票类型基础资料 rim_invoice_type 的 id）、名称、
 * 发票云的类型名称（接口报文中的 invoiceType）和存放该类型明细数据的实体
 */
public enum InputInvoiceTypeEnum {
    /**
     * Id 0 and empty entity mark the "all" pseudo-type, so getEntity(0L) returns "" just as for an
     * unknown id.
     */
    ALL_INVOICE(0L, "全部", "all", ""),
    ORDINARY_ELECTRON(28L, "增值税电子普通发票", "ordinary_electron", "rim_inv_ordinary"),
    ORDINARY_PAPER(2L, "增值税普通发票", "ordinary_paper", "rim_inv_ordinary"),
    SPECIAL_PAPER(3L, "增值税专用发票", "special_paper", "rim_inv_special"),
    SPECIAL_ELECTRON(4L, "增值税电子专用发票", "special_electron", "rim_inv_special"),
    ORDINARY_ROLL(5L, "增值税普通发票（卷票）", "ordinary_roll", "rim_inv_ordinary"),
    TOLL_ELECTRON(6L, "增值税电子普通发票（通行费）", "toll_electron", "rim_inv_toll"),
    MOTOR_INVOICE(7L, "机动车销售统一发票", "motor", "rim_inv_motor"),
    USEDCAR_INVOICE(8L, "二手车销售统一发票", "used_car", "rim_inv_used_car"),
    GENERAL_PAPER(9L, "通用机打发票（纸质）", "general_paper", "rim_inv_machine"),
    GENERAL_ELECTRON(10L, "通用机打发票（电子）", "general_electron", "rim_inv_machine"),
    TAXI_INVOICE(11L, "出租车发票", "taxi", "rim_inv_taxi"),
    QUOTA_INVOICE(12L, "定额发票", "quota", "rim_inv_quota"),
    TRAIN_INVOICE(13L, "火车票", "train", "rim_inv_train"),
    AIR_INVOICE(14L, "航空运输电子客票行程单", "air", "rim_inv_aircraft"),
    ROAD_BRIDGE(15L, "过路过桥费发票", "road_bridge", "rim_inv_road"),
    TRANSPORT_INVOICE(16L, "客运汽车票", "bus", "rim_inv_bus"),
    BOAT_INVOICE(17L, "船票", "boat", "rim_inv_ship"),
    HGJKS(18L, "海关缴款书", "customs", "rim_inv_customs"),
    WITHHOLDING(19L, "代扣代缴完税凭证", "withholding", "rim_inv_withholding"),
    TAX_PROOF(20L, "完税证明", "tax_proof", "rim_inv_tax_proof"),
    TRAIN_REFUND(21L, "火车票退票凭证", "train_refund", "rim_inv_train_refund"),
    FINANCIAL_INVOICE(22L, "财政票据", "financial", "rim_inv_financial"),
    ELECTRIC_SPECIAL(23L, "数电发票（增值税专用发票）", "electric_special", "rim_inv_electric"),
    ELECTRIC_ORDINARY(24L, "数电发票（普通发票）", "electric_ordinary", "rim_inv_electric"),
    TRAIN_ELE_INVOICE(25L, "数电发票（铁路电子客票）", "electric_train", "rim_inv_electric"),
    AIR_ELE_INVOICE(26L, "数电发票（航空运输电子客票行程单）", "electric_air", "rim_inv_electric"),
    OTHER_INVOICE(27L, "其他发票", "other", "rim_inv_other");

    private final Long code;
    private final String name;
    private final String awsType;
    private final String entity;

    InputInvoiceTypeEnum(Long code, String name, String awsType, String entity) {
        this.code = code;
        this.name = name;
        this.awsType = awsType;
        this.entity = entity;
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

    /** 可抵扣（认证勾选，状态在 authenticate_flag）的类型 */
    private static final InputInvoiceTypeEnum[] DEDUCTION = {SPECIAL_PAPER, SPECIAL_ELECTRON, MOTOR_INVOICE,
        TOLL_ELECTRON, ELECTRIC_SPECIAL, HGJKS, WITHHOLDING};
    /** 旅客运输服务抵扣（状态在 transport_deduction）的类型 */
    private static final InputInvoiceTypeEnum[] TRANSPORT = {TRAIN_INVOICE, AIR_INVOICE, TRANSPORT_INVOICE,
        BOAT_INVOICE, TRAIN_ELE_INVOICE, AIR_ELE_INVOICE};
    /** 普通发票（抵扣页面一并处理，农产品自产） */
    private static final InputInvoiceTypeEnum[] ORDINARY = {ORDINARY_PAPER, ORDINARY_ELECTRON, ELECTRIC_ORDINARY};
    /** 退税勾选、小规模纳税人专票：专票 */
    private static final InputInvoiceTypeEnum[] SPECIAL = {SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL};
    /** 有商品明细的类型 */
    private static final InputInvoiceTypeEnum[] DETAIL = {SPECIAL_PAPER, SPECIAL_ELECTRON, ORDINARY_PAPER,
        ORDINARY_ELECTRON, ORDINARY_ROLL, TOLL_ELECTRON, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY};
    /** 可查验（存于发票主表，按类型、代码、号码定位）的类型 */
    private static final InputInvoiceTypeEnum[] CHECK = {SPECIAL_PAPER, SPECIAL_ELECTRON, ORDINARY_PAPER,
        ORDINARY_ELECTRON, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE, ELECTRIC_SPECIAL,
        ELECTRIC_ORDINARY, TRAIN_ELE_INVOICE, AIR_ELE_INVOICE};
    /** 纸质发票可带数电票号码 */
    private static final InputInvoiceTypeEnum[] ETAX_NO = {SPECIAL_PAPER, ORDINARY_PAPER, MOTOR_INVOICE,
        USEDCAR_INVOICE};

    /**
     * Long.equals is used rather than ==, so ids above the boxed-Long cache still match; null or
     * an unknown id gives null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 按编码文本或发票云类型名称查找 */
    public static InputInvoiceTypeEnum getInvoiceType(String code) {
        for (InputInvoiceTypeEnum type : values()) {
            // One argument is tried as both the id text and the cloud type name. For example, "3"
            // and "special_paper" both give SPECIAL_PAPER, and null gives null.
            if (String.valueOf(type.code).equals(code) || type.awsType.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 根据发票云类型名称（或编码文本）获取对应的发票类型编码，未知名称为null */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // Accepts id text as well because it reuses the String lookup; for example "28" gives 28L.
        InputInvoiceTypeEnum type = getInvoiceType(awsType);
        return type == null ? null : type.code;
    }

    /** 发票类型编码（数值、文本或基础资料）对应的发票云类型名称 */
    public static String getAwsType(Object invoiceTypeCode) {
        // The input is first turned into a Long id, so a base-data row, a number or id text can
        // all be passed.
        InputInvoiceTypeEnum type = getInvoiceType(DynamicObjectUtil.getDynamicObjectLongValue(invoiceTypeCode));
        return type == null ? null : type.awsType;
    }

    /** 存放该类型明细数据的实体，未知类型为空串 */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type == null ? "" : type.entity;
    }

    /**
     * A null id is rejected before the lookup. An unknown id becomes null, which no group
     * contains, so the result is false; for example 3 is in DEDUCTION but 2 is not.
     */
    private static boolean in(InputInvoiceTypeEnum[] types, Long code) {
        return code != null && Arrays.asList(types).contains(getInvoiceType(code));
    }

    /**
     * Concatenates ids group by group in the order given, without removing duplicates. For
     * example, getBillMatchTypes gives 3, 4, 23, 2, 28, 24, 5.
     */
    private static Long[] codes(InputInvoiceTypeEnum[]... groups) {
        List<Long> codes = new ArrayList<>();
        for (InputInvoiceTypeEnum[] group : groups) {
            for (InputInvoiceTypeEnum type : group) {
                codes.add(type.code);
            }
        }
        return codes.toArray(new Long[0]);
    }

    public static boolean canDeduction(Long code) {
        return in(DEDUCTION, code);
    }

    public static boolean canTransportDeduction(Long code) {
        return in(TRANSPORT, code);
    }

    public static boolean canVatDrawbackDeduction(Long code) {
        return in(SPECIAL, code);
    }

    public static boolean needCheck(Long code) {
        return in(CHECK, code);
    }

    /**
     * Only ids 23 and 24 count here; the electronic train and air tickets (25, 26) give false.
     */
    public static boolean isEleInvoice(Long code) {
        return ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    public static boolean isExistEtaxInvoiceNo(Long code) {
        return in(ETAX_NO, code);
    }

    /** 发票类型基础资料中的名称（编码即基础资料id） */
    public static Map<Long, String> getInvoiceTypeFormBaseData() {
        Map<Long, String> names = new HashMap<>();
        // A null filter reads every row of the base-data table, so the map holds one name per
        // stored type id.
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice_type", "id,name", null)) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return names;
    }

    public static Long[] getBillMatchTypes() {
        return codes(SPECIAL, ORDINARY, new InputInvoiceTypeEnum[]{ORDINARY_ROLL});
    }

    /** 抵扣页面的全部类型：可抵扣类型和普通发票 */
    public static Long[] getDeductionTypes() {
        // DEDUCTION and ORDINARY share no type, so the 10 ids returned are distinct.
        return codes(DEDUCTION, ORDINARY);
    }

    /** 当期可处理的全部类型：抵扣页面类型和旅客运输类型 */
    public static Long[] getDeductionAllTypes() {
        // Same as getDeductionTypes plus the six transport ids, 16 in total.
        return codes(DEDUCTION, ORDINARY, TRANSPORT);
    }

    public static Long[] getTransportTypes() {
        return codes(TRANSPORT);
    }

    public static Long[] getTaxRecordedTypes() {
        return codes(CHECK);
    }

    public static Long[] getVatDeductionTypes() {
        return codes(DEDUCTION);
    }

    public static Long[] getVatDrawbackTypes() {
        return codes(SPECIAL);
    }

    public static Long[] getSelfproducedAgricType() {
        return codes(ORDINARY);
    }

    public static Long[] getSmallScaleSpecialType() {
        return codes(SPECIAL);
    }

    public static InputInvoiceTypeEnum[] getDetialType() {
        // Returns a clone so callers cannot reorder or overwrite the shared DETAIL array.
        return DETAIL.clone();
    }
}
