/*
 * Finds invoices waiting to be matched and matches one invoice at a time against candidate receipt
 * lines. matchInvoice loads the invoice's detail entity and folds discount rows into the goods row
 * they follow. It asks degree for a score per candidate line and pairs each open goods row with
 * its best unused line. For one invoice, the new relations, invoice line states, receipt states
 * and invoice status are all written inside a single transaction.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 三单匹配业务：取待匹配的发票，按规则自动把发票明细与入库单明细配对并保存匹配关系
 */
public class BillMatchBizService {

    /**
     * Field list shared with the result and restart services, so the invoice rows they load carry
     * what matchInvoice and the status checks read.
     */
    public static final String INVOICE_FIELD = "id,serial_no,invoice_no,invoice_type,saler_name,buyer_tax_no,match_status";

    /**
     * 销方名称为 salerName、票种支持三单匹配、匹配状态在 matchStatus 中的发票；serialNos 不为空时只取其中的发票
     */
    public DynamicObjectCollection getWaitInvoices(String salerName, List<String> matchStatus, List<String> serialNos) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("saler_name", "=", salerName));
        filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getBillMatchTypes()));
        filters.add(new QFilter("match_status", "in", matchStatus));
        // A null list means no serial-number limit; a non-null list, even an empty one, is added
        // as an in filter.
        if (serialNos != null) {
            filters.add(new QFilter("serial_no", "in", serialNos));
        }
        return QueryServiceHelper.query("rim_invoice", INVOICE_FIELD, filters.toArray(new QFilter[0]));
    }

    /**
     * 自动匹配一张发票：每个未匹配的货物行（折扣行除外，其金额计入所属货物行）取品名相符、且按规则在容差内的入库明细中
     * 匹配度最高的一行配对，一行入库明细只配对一次。保存匹配关系（自动匹配）、双方明细行状态"3"；入库单全部行已匹配为"3"，部分为"2"；
     * 发票全部货物行已匹配为"3"，部分为"1"，一行都没有为"5"（匹配失败）
     *
     * @param invoice   发票（rim_invoice，INVOICE_FIELD）
     * @param billLines 可参与匹配的入库单明细
     * @return 已匹配的货物行数、货物行总数
     */
    public int[] matchInvoice(DynamicObject invoice, DynamicObject matchRule, List<BillDTO> billLines) {
        // The invoice type picks which detail entity holds the lines; that entity is loaded by
        // serial number and only the first record found is used.
        String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        DynamicObject[] subs = BusinessDataServiceHelper.load(entity, "", new QFilter("serial_no", "=",
                invoice.getString("serial_no")).toArray());
        // With no detail record the item list is empty, so total stays 0 and the invoice ends with
        // status "5".
        DynamicObjectCollection items = subs.length == 0 ? new DynamicObjectCollection() : subs[0].getDynamicObjectCollection("items");
        Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(items);
        // Discount amounts are summed per display number before the main loop, so a goods row sees
        // the discount rows that follow it in items. Example: a goods row of 100 with a discount
        // row of -10 is compared as 90.
        Map<Integer, BigDecimal> discounts = new HashMap<>(4);
        for (DynamicObject item : items) {
            Pair<Integer, String> seq = showSeq.get(item.getInt("seq"));
            if (seq != null && "1".equals(seq.getRight())) {
                discounts.merge(seq.getLeft(), item.getBigDecimal("detail_amount"), BigDecimal::add);
            }
        }
        // Identity set of receipt lines already paired in this call, so one receipt line is given
        // to at most one invoice row.
        Set<BillDTO> used = new HashSet<>();
        List<DynamicObject> relations = new ArrayList<>(8);
        int total = 0;
        int matched = 0;
        for (DynamicObject item : items) {
            Pair<Integer, String> seq = showSeq.get(item.getInt("seq"));
            // Rows without a display number and discount rows are not counted in total.
            if (seq == null || "1".equals(seq.getRight())) {
                continue;
            }
            total++;
            // Rows already in state "3" or "7" count as matched without a search, so running the
            // match again keeps earlier pairs.
            if ("3".equals(item.getString("line_match_status")) || "7".equals(item.getString("line_match_status"))) {
                matched++;
                continue;
            }
            BillDTO best = null;
            BigDecimal bestDegree = null;
            for (BillDTO line : billLines) {
                BigDecimal degree = used.contains(line) ? null
                        : degree(item, discounts.getOrDefault(seq.getLeft(), BigDecimal.ZERO), line, matchRule);
                // Strictly greater keeps the first line with the top score, so equal scores go to
                // the earliest line in billLines order.
                if (degree != null && (bestDegree == null || degree.compareTo(bestDegree) > 0)) {
                    best = line;
                    bestDegree = degree;
                }
            }
            if (best != null) {
                used.add(best);
                matched++;
                item.set("line_match_status", "3");
                relations.add(relation(invoice.getString("serial_no"), item, seq.getLeft(), best, bestDegree));
            }
        }
        // Example: 3 goods rows with 2 matched gives "1", 3 of 3 gives "3", 0 of 3 gives "5".
        invoice.set("match_status", matched == 0 ? "5" : matched == total ? "3" : "1");
        // The four saves share one transaction. On any runtime exception the transaction is marked
        // for rollback and the exception is rethrown, so relations and status changes are
        // committed or rolled back together.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(subs);
                SaveServiceHelper.update(markBills(used));
                SaveServiceHelper.update(new DynamicObject[]{invoice});
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        // The result service uses element 0 to decide the log outcome and both elements for the
        // result text.
        return new int[]{matched, total};
    }

    /**
     * 品名相符（发票品名去掉"*分类*"前缀后与物料名称互相包含，不区分大小写）且在容差内时的匹配度，否则为null；
     * 发票行金额计入其后折扣行的金额（discount）
     */
    private BigDecimal degree(DynamicObject item, BigDecimal discount, BillDTO line, DynamicObject matchRule) {
        // The regex removes one leading "*category*" prefix. For example, "*Fasteners*Bolt M6"
        // becomes "bolt m6", which matches a material named "Bolt" because either string may
        // contain the other.
        String goods = item.getString("goods_name") == null ? ""
                : item.getString("goods_name").replaceFirst("^\\*[^*]*\\*", "").trim().toLowerCase();
        String material = line.getProductName() == null ? "" : line.getProductName().trim().toLowerCase();
        // An empty name on either side is rejected, since an empty string would otherwise be
        // contained in every name.
        if (goods.isEmpty() || material.isEmpty() || !goods.contains(material) && !material.contains(goods)) {
            return null;
        }
        JSONObject invoiceLine = new JSONObject();
        // The summed discount rows of this display number are added to the row's own amount before
        // comparison.
        invoiceLine.put("detailAmount", item.getBigDecimal("detail_amount").add(discount));
        invoiceLine.put("num", item.getBigDecimal("num"));
        JSONObject billLine = new JSONObject();
        billLine.put("amount", line.getAmount());
        billLine.put("num", line.getQuantity());
        JSONObject data = new JSONObject();
        try {
            // In strict mode a MsgException is thrown when any compared item is out of tolerance;
            // it is turned into null so the candidate is simply skipped.
            BillMatchDegreeUtil.realTimeMatch(rows(invoiceLine), rows(billLine), data, matchRule, true);
        } catch (MsgException e) {
            return null;
        }
        return data.getBigDecimal("matchingDegree");
    }

    /**
     * Wraps one line into the [{items:[line]}] shape that
     * BillMatchDegreeUtil.processInvoicesOrInstock sums over.
     */
    private static JSONArray rows(JSONObject item) {
        JSONObject row = new JSONObject();
        row.put("items", new JSONArray(java.util.Collections.singletonList(item)));
        return new JSONArray(java.util.Collections.singletonList(row));
    }

    /**
     * Builds an unsaved relation row with the score and the fixed type "2", and both match and
     * update time set to now. It links the invoice row, by its seq and display number, to the
     * receipt line, by bill id, bill number and the line's unique id.
     */
    private static DynamicObject relation(String serialNo, DynamicObject item, Integer showSeq, BillDTO line,
                                          BigDecimal degree) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_relation");
        relation.set("serial_no", serialNo);
        relation.set("invoice_seq", item.getString("seq"));
        relation.set("show_seq", String.valueOf(showSeq));
        relation.set("billid", line.getBillId());
        relation.set("billno", line.getBillno());
        relation.set("materialid", line.getUniqueId());
        relation.set("match_degree", degree);
        relation.set("match_type", "2");
        relation.set("match_time", new Date());
        relation.set("update_time", new Date());
        return relation;
    }

    /**
     * 入库单上配对的明细行置为已匹配，并按各行状态更新入库单的匹配状态
     */
    private static DynamicObject[] markBills(Set<BillDTO> used) {
        // Groups paired line ids by receipt id so each receipt is loaded once.
        Map<Object, Set<String>> lines = new HashMap<>(used.size());
        for (BillDTO line : used) {
            lines.computeIfAbsent(line.getBillId(), k -> new HashSet<>()).add(line.getUniqueId());
        }
        // Loads whole receipts, not just the paired lines, because the receipt status depends on
        // every line.
        DynamicObject[] bills = BusinessDataServiceHelper.load("rim_instock_bill", "",
                new QFilter("id", "in", lines.keySet()).toArray());
        for (DynamicObject bill : bills) {
            int open = 0;
            for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
                if (lines.get(bill.getPkValue()).contains(item.getString("uniqueid"))) {
                    item.set("line_match_status", "3");
                }
                // Counts lines still not in state "3" after this pass. For example, 4 lines with 2
                // matched now and 1 matched earlier leaves open = 1, so the receipt gets "2".
                open += "3".equals(item.getString("line_match_status")) ? 0 : 1;
            }
            bill.set("match_status", open == 0 ? "3" : "2");
        }
        return bills;
    }
}
