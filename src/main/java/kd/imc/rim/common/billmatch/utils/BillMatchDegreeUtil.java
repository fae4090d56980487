/*
 * Turns two groups of JSON lines into totals with processInvoicesOrInstock and derives amount,
 * unit price and quantity for each side through value. realTimeMatch scores them and writes its
 * findings into the caller's data object. No state is kept between calls; the rule object only
 * supplies flags, tolerance modes and limits.
 */
package kd.imc.rim.common.billmatch.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 三单匹配的匹配度计算。
 * <p>
 * 比较所选发票明细与入库单明细的合计：金额（发票不含税金额 detailAmount / 入库金额 amount）、单价（金额 ÷ 数量）和数量。
 * 匹配规则勾选的每一项（invoice_amount、unit_price、num，都未勾选时三项都比较）按规则的容差判断是否在容差内：
 * 容差方式为"1"时取绝对值（abs_*），否则取两者较大绝对值的百分比（percent_*）。每项的相似度为
 * 100 × (1 − 差额 ÷ 两者较大的绝对值)，不小于0，两者都为0时为100；匹配度为参与比较各项相似度的平均数，保留两位小数。
 * 例如金额 100 对 98、容差 5%：相似度 98，在容差内。
 */
public class BillMatchDegreeUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 比较项：规则勾选字段、容差字段后缀、名称 */
    private static final String[][] ITEMS = {{"invoice_amount", "amount", "金额"}, {"unit_price", "price", "单价"},
        {"num", "num", "数量"}};

    private BillMatchDegreeUtil() {
    }

    /**
     * 明细合计
     */
    public static class InvoiceStats {
        public BigDecimal totalDetailAmount = BigDecimal.ZERO;
        public BigDecimal totalQuantity = BigDecimal.ZERO;
    }

    /**
     * 合计各单据（发票或入库单）items 中的金额（amountKey）与数量（num），空值按0
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray rows, String amountKey) {
        InvoiceStats stats = new InvoiceStats();
        // Null rows or null items arrays add nothing, so empty input gives zero totals.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONArray items = rows.getJSONObject(i).getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                stats.totalDetailAmount = stats.totalDetailAmount.add(BigDecimalUtil.transDecimal(item.get(amountKey)));
                stats.totalQuantity = stats.totalQuantity.add(BigDecimalUtil.transDecimal(item.get("num")));
            }
        }
        return stats;
    }

    /**
     * 实时计算所选发票明细与入库单明细的匹配度，结果写入 data：matchingDegree（匹配度）、withinTolerance（是否都在容差内）、
     * matchDetails（各比较项的发票值、入库值、差额、容差、相似度、是否在容差内）
     *
     * @param strict 为true时有比较项超出容差则抛出异常（自动匹配用来筛掉不符合规则的组合）
     */
    public static void realTimeMatch(JSONArray invoicesData, JSONArray instockData, JSONObject data,
                                     DynamicObject matchRule, boolean strict) {
        InvoiceStats invoice = processInvoicesOrInstock(invoicesData, "detailAmount");
        InvoiceStats instock = processInvoicesOrInstock(instockData, "amount");
        // When no flag is set all three items are compared, so details is never empty and the
        // average below never divides by zero.
        boolean anyChecked = false;
        for (String[] item : ITEMS) {
            anyChecked |= matchRule.getBoolean(item[0]);
        }
        JSONArray details = new JSONArray();
        BigDecimal sum = BigDecimal.ZERO;
        String failed = null;
        for (String[] item : ITEMS) {
            if (anyChecked && !matchRule.getBoolean(item[0])) {
                continue;
            }
            BigDecimal invoiceValue = value(invoice, item[1]);
            BigDecimal instockValue = value(instock, item[1]);
            BigDecimal diff = invoiceValue.subtract(instockValue).abs();
            BigDecimal max = invoiceValue.abs().max(instockValue.abs());
            // Example in percent mode: values 200 and 190 with 5 give a tolerance of 200 × 5 ÷ 100
            // = 10; a difference of 10 passes because the check is inclusive.
            BigDecimal tolerance = "1".equals(matchRule.getString("percent_abs_" + item[1]))
                    ? BigDecimalUtil.transDecimal(matchRule.get("abs_" + item[1]))
                    : max.multiply(BigDecimalUtil.transDecimal(matchRule.get("percent_" + item[1]))).divide(HUNDRED, 6, RoundingMode.HALF_UP);
            // Example: 50 against 40 gives 100 − 10 × 100 ÷ 50 = 80. Values of opposite sign can
            // make the difference exceed the larger value, and the result is then clamped to 0.
            BigDecimal similarity = max.signum() == 0 ? HUNDRED
                    : HUNDRED.subtract(diff.multiply(HUNDRED).divide(max, 6, RoundingMode.HALF_UP)).max(BigDecimal.ZERO);
            boolean pass = diff.compareTo(tolerance) <= 0;
            JSONObject detail = new JSONObject(true);
            detail.put("name", ResManager.loadKDString(item[2], "BillMatchDegreeUtil_" + item[1], "imc-rim-formplugin"));
            detail.put("invoice", invoiceValue.setScale(2, RoundingMode.HALF_UP));
            detail.put("instock", instockValue.setScale(2, RoundingMode.HALF_UP));
            detail.put("difference", diff.setScale(2, RoundingMode.HALF_UP));
            detail.put("tolerance", tolerance.setScale(2, RoundingMode.HALF_UP));
            detail.put("similarity", similarity.setScale(2, RoundingMode.HALF_UP));
            detail.put("pass", pass);
            details.add(detail);
            sum = sum.add(similarity);
            // Only the first failing item, in ITEMS order, is kept for the message.
            if (!pass && failed == null) {
                failed = String.format(ResManager.loadKDString("%1$s差异%2$s超出容差%3$s。", "BillMatchDegreeUtil_0",
                        "imc-rim-formplugin"), detail.get("name"), detail.get("difference"), detail.get("tolerance"));
            }
        }
        // Example: similarities 98, 80 and 100 average to 92.67.
        data.put("matchingDegree", sum.divide(new BigDecimal(details.size()), 2, RoundingMode.HALF_UP));
        data.put("withinTolerance", failed == null);
        data.put("matchDetails", details);
        // data is filled before the throw, so a strict caller can still read the details.
        if (strict && failed != null) {
            throw new MsgException(failed);
        }
    }

    private static BigDecimal value(InvoiceStats stats, String item) {
        if ("amount".equals(item)) {
            return stats.totalDetailAmount;
        }
        if ("num".equals(item)) {
            return stats.totalQuantity;
        }
        // Unit price is total amount over total quantity, and zero quantity gives 0. Example: 200
        // over 4 gives 50.
        return stats.totalQuantity.signum() == 0 ? BigDecimal.ZERO
                : stats.totalDetailAmount.divide(stats.totalQuantity, 6, RoundingMode.HALF_UP);
    }
}
