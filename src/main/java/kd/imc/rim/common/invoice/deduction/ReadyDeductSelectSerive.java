/*
 * Marks invoices locally as pre-selected or clears the mark, without contacting the tax bureau.
 * Both public methods load every pool invoice with a given serial number through the shared loader
 * and save each one individually after setting its fields. A serial number matching several
 * invoices therefore updates all of them, and one matching none is skipped without error. The
 * batch number appears only in the log line.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 预勾选：只在本地标记发票（勾选状态 4 预勾选 / 0 撤销，旅客运输 2 / 0），提交税局勾选时再确认
 */
public class ReadyDeductSelectSerive {

    private static final Log LOGGER = LogFactory.getLog(ReadyDeductSelectSerive.class);

    /**
     * 发票按 serial_no 置为预勾选（记税款所属期、抵扣用途、不抵扣原因、有效税额）或撤销预勾选
     */
    public void readyDeductSelect(JSONArray invoices, String authenticateFlag, Date taxPeriod, String batchNo) {
        LOGGER.info(String.format("预勾选批次%s，%s张，状态%s", batchNo, invoices.size(), authenticateFlag));
        // Flag 0 cancels the mark: the period is cleared, while purpose, reason and tax amount
        // keep their stored values.
        boolean cancel = "0".equals(authenticateFlag);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            for (DynamicObject invoice : load(item.getString("serial_no"))) {
                invoice.set("authenticate_flag", authenticateFlag);
                String period = item.getString("tax_period");
                // When not cancelling, the item's own tax_period in yyyyMM form takes precedence
                // over the taxPeriod argument.
                invoice.set("tax_period", cancel ? null
                        : StringUtils.isEmpty(period) ? taxPeriod : DateUtils.stringToDate(period, "yyyyMM"));
                if (!cancel) {
                    invoice.set("deduction_purpose", item.getString("deduction_purpose"));
                    invoice.set("not_deductible_type", item.getString("not_deductible_type"));
                    // The effective tax amount is replaced only when the item supplies one.
                    if (item.getBigDecimal("effective_tax_amount") != null) {
                        invoice.set("effective_tax_amount", item.getBigDecimal("effective_tax_amount"));
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }
        }
    }

    /**
     * 旅客运输发票按 serial_no 置为预勾选（2）或撤销（0）
     */
    public void readyDeductTransport(List<String> serialNos, String transportFlag, Date taxPeriod, String batchNo) {
        LOGGER.info(String.format("旅客运输预勾选批次%s，%s张，状态%s", batchNo, serialNos.size(), transportFlag));
        for (String serialNo : serialNos) {
            for (DynamicObject invoice : load(serialNo)) {
                invoice.set("transport_deduction", transportFlag);
                // Transport flag 0 clears the period. Any other flag sets it to the taxPeriod
                // argument.
                invoice.set("tax_period", "0".equals(transportFlag) ? null : taxPeriod);
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }
        }
    }

    /**
     * Loads only id and the fields the two public methods set.
     */
    private static DynamicObject[] load(String serialNo) {
        return BusinessDataServiceHelper.load("rim_invoice", "id,authenticate_flag,transport_deduction,tax_period,"
                + "deduction_purpose,not_deductible_type,effective_tax_amount", new QFilter("serial_no", "=", serialNo).toArray());
    }
}
