/*
 * Names the tax-bureau list import types and tells whether an import type is a deduction import.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 税局发票清单导入类型
 */
public class TaxExcelImportConstant {

    /** 抵扣勾选清单导入 */
    public static final String IMPORT_DEDUCT_EXCEL = "import_deduct_excel";
    /** 不抵扣勾选清单导入 */
    public static final String IMPORT_UNDEDUCT_EXCEL = "import_undeduct_excel";

    /**
     * List.contains uses equals, so a null or unlisted import type gives false.
     */
    private static final List<String> DEDUCT_TYPES = Arrays.asList(IMPORT_DEDUCT_EXCEL, IMPORT_UNDEDUCT_EXCEL);

    private TaxExcelImportConstant() {
    }

    /** 是否抵扣类（需指定税款所属期）的导入 */
    public static boolean isDeductTaxExcelImport(String excelType) {
        return DEDUCT_TYPES.contains(excelType);
    }
}
