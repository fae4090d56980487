/*
 * Supplies the inputs for matching: the rule for a supplier, and the supplier's open receipt lines
 * as BillDTO objects, filtered by the rule's receipt date window. It also builds a display
 * numbering of invoice rows that ties each discount row to its goods row. All methods are static
 * and only read data; nothing here saves.
 */
package kd.imc.rim.common.billmatch.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.constant.DateRangeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 三单匹配规则工具类
 */
public class BillMatchRuleUtil {

    /**
     * 默认匹配规则，没有为供应商指定规则时使用
     */
    public static final Long DEFAULT_RULE_ID = 2232029081094919168L;

    /**
     * 已匹配、已确认的明细行不再参与匹配
     */
    private static final List<String> CLOSED_LINE_STATUS = Arrays.asList("3", "7");

    /**
     * Flattens receipts into one row per detail line through items.* aliases; the aliases are the
     * names read when building BillDTO.
     */
    private static final String INSTOCK_LINE_FIELD = "id,billno,issue_date,org,items.uniqueid as uniqueid,"
            + "items.material_seq as material_seq,items.orderno as orderno,items.order_seq as order_seq,"
            + "items.material_no as material_no,items.material_name as material_name,items.num as num,"
            + "items.unit_text as unit_text,items.unit_price as unit_price,items.amount as amount,"
            + "items.line_match_status as line_match_status";

    private BillMatchRuleUtil() {
    }

    /**
     * 供应商的匹配规则：指定了该供应商的规则，没有时为默认规则；都没有时抛出异常
     */
    public static DynamicObject getBillMatchRule(Long supplierId) {
        // When several rules list the supplier, the first one loaded is used.
        DynamicObject[] rules = BusinessDataServiceHelper.load("rim_bill_match_rule", "",
                new QFilter("suppliers.fbasedataid", "=", supplierId).toArray());
        if (rules.length > 0) {
            return rules[0];
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(DEFAULT_RULE_ID, "rim_bill_match_rule");
        if (rule == null) {
            throw new MsgException(ResManager.loadKDString("未找到三单匹配规则，请先维护匹配规则。", "BillMatchRuleUtil_0",
                    "imc-rim-formplugin"));
        }
        return rule;
    }

    /**
     * 供应商未完全匹配的入库单中尚未匹配的明细行，按入库单、行号排列
     *
     * @param limitDate 调用方都为true：只取规则入库日期范围内的入库单
     */
    public static List<BillDTO> getUnmatchedInStockBill(DynamicObject matchRule, Long supplierId, boolean limitDate) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("supplier", "=", supplierId));
        // Receipts already fully matched ("3") are left out at header level; lines are filtered
        // one by one below.
        filters.add(new QFilter("match_status", "!=", "3"));
        filters.addAll(storeDateFilters(matchRule));
        // Rows come ordered by receipt date, then line seq; matchInvoice keeps this order to break
        // ties.
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_instock_bill", INSTOCK_LINE_FIELD,
                filters.toArray(new QFilter[0]), "issue_date,items.seq");
        List<BillDTO> bills = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Lines without a unique id are skipped because markBills and the relation identify
            // lines by it.
            if (StringUtils.isEmpty(row.getString("uniqueid"))
                    || CLOSED_LINE_STATUS.contains(row.getString("line_match_status"))) {
                continue;
            }
            BillDTO bill = new BillDTO();
            bill.setBillId(row.getLong("id"));
            bill.setBillno(row.getString("billno"));
            bill.setIssueDate(row.getDate("issue_date"));
            bill.setOrgId(row.getLong("org"));
            bill.setUniqueId(row.getString("uniqueid"));
            // Trailing zeros are removed from sequence values, for example 2.000 becomes 2.
            bill.setMaterialSeq(row.getBigDecimal("material_seq").stripTrailingZeros());
            bill.setOrderno(row.getString("orderno"));
            bill.setOrderSeq(row.getBigDecimal("order_seq").stripTrailingZeros());
            bill.setGoodsCode(row.getString("material_no"));
            bill.setProductName(row.getString("material_name"));
            bill.setQuantity(row.getBigDecimal("num"));
            bill.setUnit(row.getString("unit_text"));
            bill.setUnitPrice(row.getBigDecimal("unit_price"));
            bill.setAmount(row.getBigDecimal("amount"));
            bills.add(bill);
        }
        return bills;
    }

    /**
     * 规则的入库日期范围（store_date）对应的入库单日期条件：自定义时为 store_start_date 至 store_end_date（含当天），
     * 近一个月、三个月、半年、一年为往前推的月数当天起；未设置时不限
     */
    private static List<QFilter> storeDateFilters(DynamicObject matchRule) {
        List<QFilter> filters = new ArrayList<>(2);
        String storeDate = matchRule.getString("store_date");
        // In the custom range either bound may be missing and is then not applied.
        if (DateRangeEnum.CUSTOMIZE.getCode().equals(storeDate)) {
            Date start = matchRule.getDate("store_start_date");
            Date end = matchRule.getDate("store_end_date");
            if (start != null) {
                filters.add(new QFilter("issue_date", ">=", DateUtils.trunc(start)));
            }
            if (end != null) {
                // The end bound is the start of the day after the end date with a strict
                // less-than, so the whole end day is included whatever time end holds.
                filters.add(new QFilter("issue_date", "<", DateUtils.trunc(DateUtils.addDay(end, 1))));
            }
        } else if (DateRangeEnum.fromCode(storeDate) != null) {
            DateRangeEnum range = DateRangeEnum.fromCode(storeDate);
            // Any known preset other than one month, three months or half a year counts as 12
            // months; an unknown code adds no filter.
            int months = range == DateRangeEnum.ONE_MONTH ? 1 : range == DateRangeEnum.THREE_MONTHS ? 3
                    : range == DateRangeEnum.HALF_YEAR ? 6 : 12;
            // The window starts at the beginning of the day that many months before now.
            filters.add(new QFilter("issue_date", ">=", DateUtils.trunc(DateUtils.addMonth(new Date(), -months))));
        }
        return filters;
    }

    /**
     * 发票明细行的展示行号与折扣类型，键为行号 seq。货物行依次编号，折扣行（折扣类型"1"）沿用上一货物行的编号；
     * 折扣类型为空时为"0"
     */
    public static Map<Integer, Pair<Integer, String>> getShowSeqAndDiscount(DynamicObjectCollection items) {
        Map<Integer, Pair<Integer, String>> showSeq = new HashMap<>(items == null ? 1 : items.size());
        int show = 0;
        for (int i = 0; items != null && i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Null rows and rows without seq get no entry, and matchInvoice skips rows without an
            // entry.
            if (item == null || StringUtils.isEmpty(item.getString("seq"))) {
                continue;
            }
            // Detail entities without a discount_type property treat every row as a goods row.
            String discountType = CommonUtils.dynamicObjectContainsProperty(item, "discount_type")
                    ? item.getString("discount_type") : null;
            discountType = StringUtils.isEmpty(discountType) ? "0" : discountType;
            // Example: rows goods, discount, goods get display numbers 1, 1, 2; a discount row
            // before any goods row takes number 1.
            if (!"1".equals(discountType) || show == 0) {
                show++;
            }
            showSeq.put(Integer.parseInt(item.getString("seq")), Pair.of(show, discountType));
        }
        return showSeq;
    }
}
