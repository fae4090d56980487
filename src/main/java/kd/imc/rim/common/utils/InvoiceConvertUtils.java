/*
 * Classifies an invoice from fixed digit positions of its code and number, and maps the result to
 * the invoice-cloud type name. It also checks the 20-digit all-electronic number format and joins
 * code and number for display. checkInvoiceType drives the classification and hands the
 * last-two-digit table for 12-digit codes to byCodeEnd.
 */
package kd.imc.rim.common.utils;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票代码、号码的识别与转换
 */
public class InvoiceConvertUtils {

    private InvoiceConvertUtils() {
    }

    /** 数电票号码：20位数字 */
    public static boolean checkElectronicNo(String electronicNo) {
        // The regex must match the whole string, so 19 or 21 digits, or any space, fail.
        return electronicNo != null && electronicNo.matches("\\d{20}");
    }

    /**
     * 按发票代码、号码推断发票类型，返回发票云类型名称（InputInvoiceTypeEnum.getAwsType），识别不了时为null。
     * 无代码且号码20位为数电普票；12位代码首位为0时看末两位（04、05 普票，06、07 卷票，11 电子普票，
     * 12 通行费，13 电子专票，17 二手车），首位非0且第8位为2时为机动车；10位代码第8位为1、5时为专票，
     * 2、3、6、7时为普票。
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        InputInvoiceTypeEnum type = null;
        // Only the code is trimmed; the number is passed to checkElectronicNo as given.
        String code = invoiceCode == null ? "" : invoiceCode.trim();
        if (code.isEmpty()) {
            type = checkElectronicNo(invoiceNo) ? InputInvoiceTypeEnum.ELECTRIC_ORDINARY : null;
        } else if (code.length() == 12) {
            // Example: "011001900411" starts with 0 and ends in "11", so byCodeEnd gives
            // ORDINARY_ELECTRON. A 12-digit code that starts with a non-zero digit is a motor
            // vehicle invoice only when its eighth character (index 7) is '2'.
            type = code.charAt(0) == '0' ? byCodeEnd(code.substring(10))
                    : code.charAt(7) == '2' ? InputInvoiceTypeEnum.MOTOR_INVOICE : null;
        } else if (code.length() == 10) {
            char c = code.charAt(7);
            // Example: "1100191130" has '1' at index 7, giving SPECIAL_PAPER. A code of any length
            // other than 0, 10 or 12 leaves type null.
            type = c == '1' || c == '5' ? InputInvoiceTypeEnum.SPECIAL_PAPER
                    : "2367".indexOf(c) >= 0 ? InputInvoiceTypeEnum.ORDINARY_PAPER : null;
        }
        return type == null ? null : type.getAwsType();
    }

    /**
     * Receives the last two characters of a 12-digit code; any suffix not listed returns null,
     * which checkInvoiceType turns into a null type name.
     */
    private static InputInvoiceTypeEnum byCodeEnd(String end) {
        switch (end) {
            case "04":
            case "05":
                return InputInvoiceTypeEnum.ORDINARY_PAPER;
            case "06":
            case "07":
                return InputInvoiceTypeEnum.ORDINARY_ROLL;
            case "11":
                return InputInvoiceTypeEnum.ORDINARY_ELECTRON;
            case "12":
                return InputInvoiceTypeEnum.TOLL_ELECTRON;
            case "13":
                return InputInvoiceTypeEnum.SPECIAL_ELECTRON;
            case "17":
                return InputInvoiceTypeEnum.USEDCAR_INVOICE;
            default:
                return null;
        }
    }

    /** 代码和号码以分隔符相连，无代码时只有号码 */
    public static String getInvoiceCodeAndNo(String code, String no, String separator) {
        // A code made only of spaces counts as absent, so the result is the number alone with no
        // separator.
        return StringUtils.isBlank(code) ? no : code + separator + no;
    }
}
