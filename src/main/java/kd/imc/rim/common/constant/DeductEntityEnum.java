/*
 * Maps each pre-selection invoice entry identifier to its code and invoice type name; the code has
 * no getter and is read only through getCodeByName.
 */
package kd.imc.rim.common.constant;

/**
 * 预勾选页面的发票分录：编码、分录标识（name）和发票类型名称
 */
public enum DeductEntityEnum {
    INVOICE("1", "invoice_entry", "增值税发票"),
    CUSTOMS("2", "customs_entry", "海关缴款书"),
    TRANSPORT("3", "transport_entry", "旅客运输发票");

    private final String code;
    private final String name;
    private final String invoiceTypeName;

    DeductEntityEnum(String code, String name, String invoiceTypeName) {
        this.code = code;
        this.name = name;
        this.invoiceTypeName = invoiceTypeName;
    }

    /** 分录标识 */
    public String getName() {
        return name;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    /** 分录标识对应的编码，未知标识为null */
    public static String getCodeByName(String name) {
        // Compares the given name with each entry identifier in turn; for example "customs_entry"
        // gives "2", and null or an unlisted name gives null.
        for (DeductEntityEnum entity : values()) {
            if (entity.name.equals(name)) {
                return entity.code;
            }
        }
        return null;
    }
}
