/*
 * Merges AI recognition pages of the same invoice into one JSON object per invoice number.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AI 文档识别结果的处理（境外票据等按页识别的票据）
 */
public class OverseaHelper {

    /**
     * 同一发票号码的多页识别结果合并为一张发票：以首页为准（保留首页页码），
     * 后续页补充首页没有的表头字段，明细（items）依次追加；没有发票号码的页各自成票
     */
    public JSONArray mergeData(JSONArray aiPages) {
        // A null input gives null; an empty array gives an empty array.
        if (aiPages == null) {
            return null;
        }
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        for (int i = 0; i < aiPages.size(); i++) {
            JSONObject page = aiPages.getJSONObject(i);
            JSONObject basic = page.getJSONObject("header") == null ? null : page.getJSONObject("header").getJSONObject("basic");
            String invoiceNo = basic == null ? null : basic.getString("invoiceNumber");
            // A page without a number gets the unique key "#page" plus its index, so it never
            // merges; pages 0 and 2 without numbers stay two invoices.
            String key = invoiceNo == null || invoiceNo.isEmpty() ? "#page" + i : invoiceNo;
            JSONObject invoice = merged.get(key);
            if (invoice == null) {
                // The first page of a number becomes the base invoice and keeps its page number
                // and header values.
                merged.put(key, (JSONObject) page.clone());
                continue;
            }
            mergeHeader(invoice, page);
            JSONArray items = page.getJSONArray("items");
            if (items != null) {
                // Items of later pages go after the base's items in page order; pages with 2 and 3
                // items give 5.
                JSONArray all = invoice.getJSONArray("items") == null ? new JSONArray() : invoice.getJSONArray("items");
                all.addAll(items);
                invoice.put("items", all);
            }
        }
        // The LinkedHashMap keeps invoices in the order their first page appeared.
        return new JSONArray(new java.util.ArrayList<>(merged.values()));
    }

    /**
     * Fills gaps in the base header. A section the base lacks is taken whole from the page, and
     * within a shared section only keys the base lacks are added, so first-page values win on
     * conflict.
     */
    private void mergeHeader(JSONObject invoice, JSONObject page) {
        JSONObject header = page.getJSONObject("header");
        if (header == null) {
            return;
        }
        JSONObject target = invoice.getJSONObject("header");
        if (target == null) {
            invoice.put("header", header);
            return;
        }
        for (String section : header.keySet()) {
            JSONObject from = header.getJSONObject(section);
            JSONObject to = target.getJSONObject(section);
            if (to == null) {
                target.put(section, from);
            } else if (from != null) {
                from.forEach(to::putIfAbsent);
            }
        }
    }
}
