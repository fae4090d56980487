/*
 * Chooses which invoice types the type tree offers for each invoice query type.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票列表的常量
 */
public class InvoiceListConstant {

    private InvoiceListConstant() {
    }

    /**
     * 查询类型下可选的发票类型（类型树的节点），“全部”在第一个；未列出的查询类型（如票池）为全部发票类型
     */
    public static InputInvoiceTypeEnum[] getInvoiceType(Object queryType) {
        // A null query type becomes "", which falls into the default branch.
        String type = queryType == null ? "" : queryType.toString();
        Long[] codes;
        switch (type) {
            case "deduction":
            case "undeduction":
            case "readyselect_deduction":
            case "readyselect_undeduction":
                codes = InputInvoiceTypeEnum.getDeductionTypes();
                break;
            case "drawback":
            case "drawback_period":
                codes = InputInvoiceTypeEnum.getVatDrawbackTypes();
                break;
            case "taxdeduction":
            case "readyselect_taxdeduction":
                codes = InputInvoiceTypeEnum.getTransportTypes();
                break;
            case "current_period":
                codes = InputInvoiceTypeEnum.getDeductionAllTypes();
                break;
            case "recorded":
                codes = InputInvoiceTypeEnum.getTaxRecordedTypes();
                break;
            case "agric_handle_selfproduced":
                codes = InputInvoiceTypeEnum.getSelfproducedAgricType();
                break;
            case "agric_handle_smallscale_special":
                codes = InputInvoiceTypeEnum.getSmallScaleSpecialType();
                break;
            default:
                // values() already starts with ALL_INVOICE, as it is declared first, so the
                // default keeps "all" in first place without the list below.
                return InputInvoiceTypeEnum.values();
        }
        // Puts ALL_INVOICE in front of the group's types. For example, "drawback" gives
        // ALL_INVOICE, SPECIAL_PAPER, SPECIAL_ELECTRON and ELECTRIC_SPECIAL. Every id comes from
        // the enum itself, so no entry is null.
        List<InputInvoiceTypeEnum> types = new ArrayList<>();
        types.add(InputInvoiceTypeEnum.ALL_INVOICE);
        for (Long code : codes) {
            types.add(InputInvoiceTypeEnum.getInvoiceType(code));
        }
        return types.toArray(new InputInvoiceTypeEnum[0]);
    }
}
