/*
 * Carries one receipt line together with its receipt header.
 * BillMatchRuleUtil.getUnmatchedInStockBill fills it and the matching in BillMatchBizService reads
 * it. It is a plain mutable holder with no validation. It defines no equals or hashCode, so sets
 * and maps of these objects compare by identity: two objects built from the same database row
 * count as different entries.
 */
package kd.imc.rim.common.billmatch.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 待匹配的入库单明细行（带入库单头信息）
 */
public class BillDTO {

    /**
     * Organization of the receipt; the result service keeps only lines whose organization belongs
     * to the invoice buyer's tax number.
     */
    private Long orgId;
    /**
     * Receipt primary key; markBills groups matched lines by it so it can reload and update each
     * receipt once.
     */
    private Long billId;
    private String billno;
    /**
     * Receipt date; candidate lines arrive ordered by it, which decides ties between equally good
     * matches.
     */
    private Date issueDate;
    /** 物料行号 */
    private BigDecimal materialSeq;
    /** 明细行唯一标识 */
    private String uniqueId;
    /** 订单号 */
    private String orderno;
    /** 订单行号 */
    private BigDecimal orderSeq;
    /** 物料编码 */
    private String goodsCode;
    /**
     * Material name, compared case-insensitively against the invoice goods name before any
     * tolerance check.
     */
    private String productName;
    /**
     * Compared as the receipt-side quantity, and divided into the amount to get the compared unit
     * price.
     */
    private BigDecimal quantity;
    private String unit;
    private BigDecimal unitPrice;
    /**
     * Line amount, summed as the receipt-side amount when the match degree is computed.
     */
    private BigDecimal amount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public BigDecimal getMaterialSeq() {
        return materialSeq;
    }

    public void setMaterialSeq(BigDecimal materialSeq) {
        this.materialSeq = materialSeq;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public BigDecimal getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(BigDecimal orderSeq) {
        this.orderSeq = orderSeq;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
