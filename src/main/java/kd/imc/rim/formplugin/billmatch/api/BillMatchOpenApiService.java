/*
 * Serves open-API calls for invoice-to-bill matching: starting a match task, listing matched
 * invoices by task number or by a match-time window, and returning one invoice's header, lines and
 * matched inbound bills. Each public method turns its parameter map into a fastjson object via
 * SerializationUtils and answers with a ResultContant response map, using ErrorType codes for
 * missing or bad input. queryMatchDetail relies on the private queryBillInfo, which joins
 * rim_bill_match_relation rows to rim_instock_bill items and groups them by invoice line sequence.
 * The only state shared between calls is the static logger.
 */
package kd.imc.rim.formplugin.billmatch.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillMatchOpenApiService {

    private static Log LOGGER = LogFactory.getLog(BillMatchOpenApiService.class);

    /**
     * Reported as the detail "type" when the invoice total amount is greater than zero; TYPE_381
     * is used for zero or negative totals.
     */
    private static final String TYPE_380 = "380";

    private static final String TYPE_381 = "381";

    /**
     * Values of an invoice line's discount_type; queryMatchDetail uses them to let a "1" line that
     * has no bills of its own reuse the bills of the preceding "2" line.
     */
    private static final String DISCOUNTED_2 = "2";
    private static final String DISCOUNT_1 = "1";

    /**
     * Hands the request to BillMatchReStartTask.createMatch and returns its taskNo in the data
     * map, both on success and when createMatch reports an error code with a message.
     */
    public Map<String, Object> createMatchTask(Map<String, Object> param) {
        if (param == null || param.isEmpty()){
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        BillMatchReStartTask task = new BillMatchReStartTask();
        // The task runs in its own new transaction; only unexpected throwables mark it for
        // rollback, while a MsgException returns its own code and message without marking it.
        TXHandle h = TX.requiresNew();
        try {
            JSONObject result = task.createMatch(jsonObj);
            String taskNo = result.getString("taskNo");
            String errCode = result.getString("errCode");
            String errMsg = result.getString("errMsg");
            Map<String,String> data = new HashMap<>(1);
            data.put("taskNo",taskNo);
            // An error response needs both errCode and errMsg to be non-empty; if only one of them
            // is set, the call is reported as a success.
            if(StringUtils.isNotEmpty(errCode) && StringUtils.isNotEmpty(errMsg)){
                return ResultContant.createJSONObject(errCode,errMsg,data);
            }
            return ResultContant.createSuccessJSONObject(data);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getMessage());
        } catch (Throwable e) {
            LOGGER.error("创建匹配任务失败", e);
            h.markRollback();
            return ResultContant.createJSONObject("9999", ResManager.loadKDString("创建匹配任务失败", "BillMatchOpenApiService_0", "imc-rim-formplugin", new Object[0]));
        } finally {
            // Closing in finally ends the transaction on every return path, including the early
            // returns inside the try.
            if (h != null)
                h.close();
        }
    }

    /**
     * Works in one of two modes: with a taskNo, it takes serial numbers from rim_bill_match_log
     * and leaves size at 0; without one, it pages through rim_bill_match_relation by match_time.
     * Either way, the serial numbers are resolved to rim_invoice rows.
     */
    public Map<String, Object> queryMatchResult(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        LOGGER.info("查询匹配结果，请求参数：{}", param);
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String taskNo = jsonObj.getString("taskNo");
        JSONArray data = new JSONArray();
        Set<String> serialNoSet = null;
        int size = 0;
        if(!StringUtils.isBlank(taskNo)){
            QFilter qFilter = new QFilter("taskno", "=",taskNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_bill_match_log","id,serial_no",qFilter.toArray());
            if (CollectionUtils.isNotEmpty(collection)){
                serialNoSet = collection.stream().map(t -> t.getString("serial_no")).collect(Collectors.toSet());
            }
        }else {

            Date startDate = null;
            Date endDate = null;
            // A date that cannot be parsed yields PARAM_ERROR rather than an empty result.
            try {
                startDate = jsonObj.getDate("startDate");
                endDate = jsonObj.getDate("endDate");
            } catch (Exception e) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ErrorType.PARAM_ERROR.getName());
            }

            // A pageNo of 0 becomes page 1, and a pageSize below 1 falls back to 200 rows.
            int pageNo = BigDecimalUtil.transDecimal(jsonObj.get("pageNo")).intValue();
            if (pageNo == 0) {
                pageNo = 1;
            }
            int pageSize = BigDecimalUtil.transDecimal(jsonObj.get("pageSize")).intValue();
            if (pageSize < 1) {
                pageSize = 200;
            }
            // Counts the supplied bounds so that a request with neither startDate nor endDate is
            // rejected as PARAM_NULL; either bound on its own is accepted.
            int filterCount = 0;

            QFilter startfilter = null;
            if (startDate != null) {
                filterCount++;
                startfilter = new QFilter("match_time", ">=", DateUtils.trunc(startDate));
            }
            QFilter endfilter = null;
            if (endDate != null) {
                filterCount++;
                // The upper bound is exclusive at the truncated day after endDate, so for endDate
                // the 10th the filter is match_time < trunc(the 11th), which covers matches later
                // on the 10th.
                endfilter = new QFilter("match_time", "<", DateUtils.trunc(DateUtils.addDay(endDate, 1)));
            }
            if (filterCount < 1) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            ORM orm = ORM.create();
            DataSet ds = null;
            try {
                // Zero-based row offset, e.g. pageNo 3 with pageSize 200 skips 400 rows; rows are
                // ordered by id so pages stay stable.
                int from = (pageNo - 1) * pageSize;
                ds = orm.queryDataSet("rim.BillMatchOpenApiService", "rim_bill_match_relation", "id,serial_no",new QFilter[]{startfilter, endfilter},"id",from,pageSize);
                DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"rim_invoice");
                if (collection != null){
                    // size is the number of relation rows on this page before de-duplication, so
                    // several relations for one invoice count more than once, while data lists
                    // each invoice only once.
                    size = collection.size();
                    serialNoSet = collection.stream().map(t -> t.getString("serial_no")).collect(Collectors.toSet());
                }
            } finally {
                // The DataSet is closed in finally so it is released even if conversion fails.
                if (ds != null) {
                    ds.close();
                }
            }
        }

        // Each rim_invoice row with one of the collected serial numbers becomes one data entry;
        // when no serial numbers are found, data is returned empty.
        if(CollectionUtils.isNotEmpty(serialNoSet)){
            QFilter qFilter = new QFilter("serial_no", "in",serialNoSet);
            DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice","id,serial_no,invoice_no,invoice_code,match_status",qFilter.toArray());
            for (DynamicObject obj : mainCollection) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", obj.getString("serial_no"));
                invoice.put("invoiceNo", obj.getString("invoice_no"));
                invoice.put("status", obj.getString("match_status"));
                invoice.put("invoiceCode", obj.getString("invoice_code"));
                data.add(invoice);
            }
        }
        JSONObject returnResult = ResultContant.createSuccessJSONObject(data);
        returnResult.put("size",size);
        return  returnResult;
    }

    /**
     * Looks up the invoice by serialNo, returning PARAM_ERROR if none exists, then reports header
     * fields, bill-derived supplier, organisation and currency values, and each invoice line with
     * the bills matched to it.
     */
    public Map<String, Object> queryMatchDetail(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        LOGGER.info("查询匹配明细，请求参数：{}", param);
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONObject data = new JSONObject();
        String serialNo = jsonObj.getString("serialNo");
        QFilter qfilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice",
                "id, serial_no, invoice_type.id as invoice_type, saler_name, buyer_name," +
                        "invoice_date, total_amount, invoice_code, invoice_no, total_tax_amount, remark,saler_tax_no,buyer_tax_no",
                qfilter.toArray());

        if (obj == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ErrorType.PARAM_ERROR.getName());
        }
        data.put("serialNo", obj.getString("serial_no"));
        data.put("invoiceType", InputInvoiceTypeEnum.getAwsType(obj.get("invoice_type")));
        // A total of 100 gives type 380; a total of 0 or -100 gives 381.
        boolean isBlue = obj.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) > 0;
        String type = TYPE_381;
        if (isBlue) {
            type = TYPE_380;
        }
        data.put("type", type);
        data.put("invoiceDate", DateUtils.format(obj.getDate("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
        data.put("invoiceNo", obj.getString("invoice_no"));
        data.put("invoiceCode", obj.getString("invoice_code"));
        data.put("totalAmount", obj.get("total_amount"));
        data.put("totalTaxAmount", obj.get("total_tax_amount"));
        data.put("remark", obj.get("remark"));

        // The invoice type id selects the entity from which the full invoice, including its lines,
        // is loaded.
        Long invoiceType = obj.getLong("invoice_type");
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

        DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entity, TenantUtils.getTenantNo(),
                new String[]{serialNo});

        Map<Integer, List<Map<String, Object>>> billInfoMap = queryBillInfo(serialNo);

        String currencyCode = "";
        String currencyName = "";
        String supplierNo = "";
        String orgNo = "";
        String supplierLocation = "";
        // Organisation, supplier and currency are taken from a single bill, the first one in
        // whichever seq group the HashMap yields first; with no matched relations they remain
        // empty strings.
        Collection<List<Map<String, Object>>> values = billInfoMap.values();
        if (CollectionUtils.isNotEmpty(values)) {
            List<Map<String, Object>> billInfos = values.stream().findFirst().get();
            Map<String, Object> bill = billInfos.get(0);
            orgNo = bill.get("org_no") == null ? "" : (String) bill.get("org_no");
            supplierNo =  bill.get("supplier_no") == null ? "" : (String) bill.get("supplier_no");
            supplierLocation = bill.get("supplier_location") == null ? "" : (String) bill.get("supplier_location");
            // The bill's currency id is looked up in bd_currency through the cache; if no currency
            // is found, the code and name stay empty.
            long currencyId = BigDecimalUtil.transDecimal(bill.get("currencyid")).longValue();
            QFilter qFilter = new QFilter("id", "=", currencyId);
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                    "id,number,name", qFilter.toArray());
            if (currency != null) {
                currencyCode = currency.getString("number");
                currencyName = currency.getString("name");
            }
        }

        data.put("salerName", obj.getString("saler_name"));
        data.put("salerTaxNo", obj.getString("saler_tax_no"));
        data.put("supplierNo", supplierNo);
        data.put("supplierLocation", supplierLocation);
        data.put("buyerName", obj.getString("buyer_name"));
        data.put("buyerTaxNo", obj.getString("buyer_tax_no"));
        data.put("orgNo", orgNo);
        data.put("currencyCode", currencyCode);
        data.put("currencyName", currencyName);

        // Lines come from the first invoice loaded for the serial number.
        DynamicObject invoiceDetail = dynamics[0];
        DynamicObjectCollection items = invoiceDetail.getDynamicObjectCollection("items");
        JSONArray itemsResultArray = new JSONArray();
        JSONArray discountLineBillListArray = new JSONArray();
        for (DynamicObject detail : items) {
            JSONObject item = new JSONObject();
            int seq = detail.getInt("seq");
            item.put("seq", seq);
            item.put("goodsName", DynamicObjectUtil.fieldToString(detail.get("goods_name")));

            BigDecimal unitPrice = BigDecimalUtil.transDecimal(detail.get("unit_price"));
            BigDecimal num = BigDecimalUtil.transDecimal(detail.get("num"));

            // A zero unit price or quantity is reported as an empty string instead of 0.
            item.put("unitPrice",  unitPrice.compareTo(BigDecimal.ZERO) == 0 ? "" : unitPrice);
            item.put("num", num.compareTo(BigDecimal.ZERO) == 0 ? "" : num);
            item.put("taxRate", detail.get("tax_rate"));
            item.put("unit", detail.get("unit"));
            item.put("detailAmount", detail.get("detail_amount"));
            item.put("specModel", detail.get("spec_model"));
            item.put("taxAmount", detail.get("tax_amount"));
            item.put("goodsCode", detail.get("goods_code"));
            String discountType = "";
            // Any exception while reading discount_type is swallowed, and an empty value is then
            // reported as "0".
            try {
                discountType = detail.getString("discount_type");
            }catch (Exception e){
            }
            if(StringUtils.isEmpty(discountType)){
                discountType = "0";
            }
            item.put("discountType", discountType);
            // Bills are attached by line seq, the same key queryBillInfo builds from invoice_seq;
            // a line with no relations gets an empty list.
            List<Map<String, Object>> billList = billInfoMap.get(seq);
            JSONArray billListArray = new JSONArray();
            if (billList != null) {
                for (Map<String, Object> bill : billList) {
                    JSONObject billObject = new JSONObject();
                    billObject.put("billNo", bill.get("billno"));
                    billObject.put("system", bill.get("system"));
                    billObject.put("materialId", bill.get("uniqueid"));
                    billObject.put("materialSeq", bill.get("material_seq"));
                    billObject.put("orderNo", bill.get("orderno"));
                    billObject.put("orderSeq", bill.get("order_seq"));
                    billListArray.add(billObject);
                }
            }
            // a type "1" line without own bills takes the bills of the last type "2" line
            if(DISCOUNTED_2.equals(discountType)){
                discountLineBillListArray =  new JSONArray(billListArray);
            }else if(DISCOUNT_1.equals(discountType) && billListArray.isEmpty()){
                billListArray = new JSONArray(discountLineBillListArray);
            }
            item.put("billList", billListArray);
            itemsResultArray.add(item);
        }
        data.put("items", itemsResultArray);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Returns the matched bills for one invoice, keyed by invoice line sequence. Each relation row
     * becomes a map of its own fields, merged with the matching rim_instock_bill item row when one
     * is found. Rows for the same invoice_seq collect into one list in query order.
     */
    private Map<Integer, List<Map<String, Object>>> queryBillInfo(String serialNo) {
        QFilter qfilter = new QFilter("serial_no", "=", serialNo);
        DynamicObjectCollection relationCollect = QueryServiceHelper.query("rim_bill_match_relation",
                "billid,billno,materialid,serial_no,invoice_seq,match_degree",
                qfilter.toArray());
        Set<Long> billIds = new HashSet<>(8);
        Map<Integer, List<Map<String, Object>>> relationMap = new HashMap<>(relationCollect.size());
        for (DynamicObject relation : relationCollect) {
            billIds.add(relation.getLong("billid"));
        }
        QFilter billIdFilter = new QFilter("id", "in", billIds);
        // Selecting item fields yields one row per bill item, so a bill with several items
        // contributes several rows.
        DynamicObjectCollection billCollect = QueryServiceHelper.query("rim_instock_bill",
                "id,billno,items.uniqueid as uniqueid,items.material_seq as material_seq," +
                        "items.orderno as orderno,items.order_seq as order_seq," +
                        "system,org_no,supplier_no,supplier_location,currencyid",
                billIdFilter.toArray());
        Map<String, Map<String, Object>> billMap = new HashMap<>(8);
        for (DynamicObject obj : billCollect) {
            // The key is the bill id followed directly by the item uniqueid as text, e.g. id 42
            // and uniqueid "7" give "427"; a later row with the same key overwrites an earlier
            // one.
            billMap.put(obj.getLong("id") + obj.getString("uniqueid"), DynamicObjectUtil.dynamicObject2Map(obj));
        }
        for (DynamicObject relation : relationCollect) {
            int seq = BigDecimalUtil.transDecimal(relation.get("invoice_seq")).intValue();
            List<Map<String, Object>> list = relationMap.get(BigDecimalUtil.transDecimal(relation.get("invoice_seq")).intValue());
            if (list == null) {
                list = new ArrayList<>(8);
            }
            // The relation side builds its key the same way from billid and materialid, so a
            // relation finds the bill item whose uniqueid equals its materialid.
            String mapKey = relation.get("billid") + relation.getString("materialid");
            Map<String, Object> billInfo = billMap.get(mapKey);

            Map<String, Object> bill = DynamicObjectUtil.dynamicObject2Map(relation);
            if (billInfo != null) {
                // Bill fields overwrite relation fields of the same name, such as billno, and a
                // relation without a matching item keeps only its own fields.
                bill.putAll(billInfo);
            }
            list.add(bill);
            // Putting the list back on every pass registers it the first time a seq appears; later
            // passes just re-put the same list.
            relationMap.put(seq, list);
        }
        return relationMap;
    }

}
