/*
 * Builds file entities for uploads and reconciles the recognized amounts on an invoice JSON.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.imc.rim.common.utils.FormFileEntity;

/**
 * 识别查验的辅助处理
 */
public class RecognitionCheckHelper {

    /**
     * 上传文件的实体：文件服务路径、文件名、内容（来源类型不影响登记与查重）
     */
    public FormFileEntity getFormFileEntity(String path, String fileName, byte[] fileByte, String type) {
        FormFileEntity entity = new FormFileEntity();
        entity.setFilePath(path);
        entity.setFileName(fileName);
        entity.setFileByte(fileByte);
        return entity;
    }

    /**
     * 价税合计取识别金额中的最大值：不小于不含税金额与税额之和（缺失的金额按0计）
     */
    public void setMaxAmount(JSONObject invoice) {
        BigDecimal total = amount(invoice, "totalAmount");
        BigDecimal sum = amount(invoice, "invoiceAmount").add(amount(invoice, "totalTaxAmount"));
        // The total is only ever raised, never lowered. With total 100, amount 95 and tax 12, the
        // sum is 107, so totalAmount becomes 107. With total 110 it stays 110.
        if (sum.compareTo(total) > 0) {
            invoice.put("totalAmount", sum);
        }
    }

    private static BigDecimal amount(JSONObject invoice, String key) {
        BigDecimal value = invoice.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
