/*
 * Verifies an invoice through the cloud check_invoice call and files it on the rim_invoice entity,
 * keyed by serial number. Each collector is recorded as a row in the collect_user_entry
 * collection, and a collector can also be removed from an invoice. checkInvoice passes the checked
 * invoice to saveInvoice, which creates or updates the invoice row. saveInvoice adds a collector
 * row only when findUser finds no matching one, and delInvoice uses the same findUser match to
 * pick the row to drop.
 */
package kd.imc.rim.common.invoice.collector;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票采集：查验（发票云 check_invoice）后入库到采集人名下，保存识别结果，删除采集人的发票
 */
public class InvoiceCollectService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCollectService.class);

    /**
     * Entity that holds the invoices; every lookup in this class filters it on serial_no.
     */
    private static final String ENTITY = "rim_invoice";

    /**
     * Collection on the invoice entity in which each row names one collector, either a platform
     * user (collect_user) or a rim_user id.
     */
    private static final String USER_ENTRY = "collect_user_entry";

    /**
     * 查验发票（金额与校验码至少传一个），查验通过的发票保存到业务参数中的采集人名下。
     * 返回发票云结果 {errcode, description, data}，成功时 data 为入库后的发票并带 mainId；调用失败返回null
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate,
                                   BigDecimal amount, String checkCode, JSONObject businessParam) {
        JSONObject request = new JSONObject();
        request.put("invoiceCode", invoiceCode);
        request.put("invoiceNo", invoiceNo);
        request.put("invoiceType", invoiceType);
        request.put("invoiceDate", invoiceDate);
        request.put("invoiceAmount", amount);
        request.put("checkCode", checkCode);
        // businessParam must not be null. Its orgId both selects the cloud account for the call
        // and is stored as the invoice's org.
        Long orgId = businessParam.getLong("orgId");
        JSONObject result = AwsFpyService.newInstance().postAppJson("check_invoice", orgId, request);
        LOGGER.info("发票查验结果：" + result);
        // A failed check returns the cloud result as it came back, so nothing is saved.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject invoice = result.getJSONObject("data");
        // Marks the invoice as checked, since only a successful check reaches this line;
        // saveInvoice copies the value into check_status.
        invoice.put("checkStatus", "1");
        invoice.put("org_id", orgId);
        invoice.put("collect_type", businessParam.getString("collectType"));
        invoice.put("resource", businessParam.getString("resource"));
        // Collector ids come from businessParam; when both are null, saveInvoice adds no collector
        // row.
        JSONObject saved = saveInvoice(invoice, businessParam.getLong("userId"), businessParam.getLong("rimUser"));
        result.put("data", saved);
        // mainId is also put at the top level of the result, so callers can read it without
        // opening data.
        result.put("mainId", saved.getLong("mainId"));
        return result;
    }

    /**
     * 按流水号保存发票（已有则更新），给了采集人（平台用户或第三方用户）时记入采集人分录；返回发票信息并带 mainId；
     * 已有发票的采集方式、来源在传入值为空时保留
     */
    public JSONObject saveInvoice(JSONObject invoice, Long userId, Long rimUser) {
        String serialNo = invoice.getString("serialNo");
        // Matching on serial number makes a repeated check or sync update the same row instead of
        // creating a second one.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(ENTITY, "", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            main.set("serial_no", serialNo);
        }
        // The cloud's invoice type string is mapped to the local type through
        // InputInvoiceTypeEnum.
        main.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        main.set("invoice_code", invoice.getString("invoiceCode"));
        main.set("invoice_no", invoice.getString("invoiceNo"));
        main.set("invoice_date", invoice.getDate("invoiceDate"));
        // Amounts are converted with BigDecimalUtil.transDecimal from whatever JSON value the map
        // holds.
        main.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
        main.set("total_tax_amount", BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
        main.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount")));
        main.set("saler_name", invoice.getString("salerName"));
        main.set("buyer_name", invoice.getString("buyerName"));
        main.set("check_status", invoice.getString("checkStatus"));
        // The same org id fills both the org reference and the plain org_id field.
        main.set("org", invoice.get("org_id"));
        main.set("org_id", invoice.get("org_id"));
        if (StringUtils.isNotEmpty(invoice.getString("collect_type"))) {
            main.set("collect_type", invoice.getString("collect_type"));
        }
        if (StringUtils.isNotEmpty(invoice.getString("resource"))) {
            main.set("resource", invoice.getString("resource"));
        }
        // A collector row is added only when at least one id was given and no existing row matches
        // it, so collecting the same invoice twice for one user leaves a single row.
        if ((userId != null || rimUser != null) && findUser(main, userId, rimUser) == null) {
            DynamicObject user = main.getDynamicObjectCollection(USER_ENTRY).addNew();
            user.set("collect_user", userId);
            // A missing third-party user is stored as 0, and findUser never matches 0.
            user.set("rim_user", rimUser == null ? 0L : rimUser);
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        // mainId is put on a clone, so the map the caller passed in does not get the key.
        JSONObject saved = (JSONObject) invoice.clone();
        saved.put("mainId", main.getPkValue());
        return saved;
    }

    /**
     * 从采集人名下删除发票；发票不存在或不在其名下返回false
     */
    public boolean delInvoice(String serialNo, Long userId, Long rimUser) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(ENTITY, "", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (main == null) {
            return false;
        }
        // Uses the same matching rule as saveInvoice. With both ids null nothing matches, and
        // false is returned.
        DynamicObject user = findUser(main, userId, rimUser);
        if (user == null) {
            return false;
        }
        // Only the collector row is removed; the invoice itself stays saved for any other
        // collectors.
        main.getDynamicObjectCollection(USER_ENTRY).remove(user);
        SaveServiceHelper.save(new DynamicObject[]{main});
        return true;
    }

    /**
     * Returns the first collector row that matches either id: the platform user by the primary key
     * of collect_user, or a positive rimUser by rim_user. The || joins the two whole && groups, so
     * either match is enough.
     */
    private static DynamicObject findUser(DynamicObject main, Long userId, Long rimUser) {
        for (DynamicObject user : main.getDynamicObjectCollection(USER_ENTRY)) {
            DynamicObject collectUser = user.getDynamicObject("collect_user");
            if (userId != null && collectUser != null && userId.equals(collectUser.getPkValue())
                    || rimUser != null && rimUser > 0 && rimUser == user.getLong("rim_user")) {
                return user;
            }
        }
        return null;
    }
}
