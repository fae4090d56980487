/*
 * Runs a dialog that confirms pre-selection of invoices for one tax period. On creation it shows
 * the non-deductible reason field only when the parent passes querytype "undeduction". On submit
 * it loads the invoices whose ids the parent passed and rejects those whose invoice month is after
 * the chosen period. Deduction, non-deduction and drawback invoices become JSON entries for one
 * service call; any other query type sends serial numbers to a transport call. Both calls share
 * one batch number, and a summary message goes back to the parent before the dialog closes.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description 预勾选确认界面
 */
public class DeductionReadySelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only the "submit" control is registered, and click acts on that key alone.
        this.addClickListeners("submit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The reason field starts hidden so that it appears only in the undeduction flow.
        getView().setVisible(Boolean.FALSE,"not_deductible_type");
        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        if (parentCustomParams != null) {
            // The parent must put a fastjson JSONObject under "param"; any other type makes this
            // cast throw ClassCastException.
            JSONObject param = (JSONObject) parentCustomParams.get("param");
            if (param != null) {
                String queryType = param.getString("querytype");
                if ("undeduction".equals(queryType)) {
                    getView().setVisible(Boolean.TRUE,"not_deductible_type");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("submit".equals(control.getKey())) {
            Object taxPeriod = getModel().getValue("tax_period");
            // Without a tax period nothing is loaded or submitted, and the dialog stays open.
            if (taxPeriod == null) {
                getView().showTipNotification(ResManager.loadKDString("税控所属期不能为空。", "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin", new Object[0]));
                return;
            }
            Date taxPeriodDate = (Date) taxPeriod;
            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            if (parentCustomParams != null) {
                JSONObject param = (JSONObject) parentCustomParams.get("param");
                String queryType = param.getString("querytype");
                JSONArray primaryKeyValues = param.getJSONArray("invoiceIds");
                // Loads every rim_invoice field for the passed ids; if nothing matches, mainObject
                // is empty and control falls through to the generic failure message.
                DynamicObject[] mainObject = BusinessDataServiceHelper.load("rim_invoice",
                        MetadataUtil.getFields("rim_invoice"),
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<String> failList = Lists.newArrayList();
                if (mainObject.length > 0) {
                    ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
                    // The same batch number goes to both service calls, which ties the two
                    // submissions together.
                    String batchNo = UUID.getBatchNo("READY");
                    JSONArray taxDeductInvoiceArray =new JSONArray();
                    List<String> transportDeductSerialNos = Lists.newArrayList();
                    for (DynamicObject main:mainObject) {
                        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
                        Date invoiceDate = main.getDate("invoice_date");
                        if (invoiceDate != null) {
                            // Zero-padded "yyyy-MM" strings sort in date order, so compareTo
                            // works: a March invoice against a February period of the same year
                            // gives a positive result and the invoice goes to failList.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                            String invoiceDateStr = sdf.format(invoiceDate);
                            String taxPeriodDateStr = sdf.format(taxPeriodDate);
                            int result = invoiceDateStr.compareTo(taxPeriodDateStr);
                            if (result > 0) {
                                String invoiceCode = main.getString("invoice_code");
                                String invoiceNo = main.getString("invoice_no");
                                String invoiceInfo;
                                // The failure label is "code-number", or just the number when the
                                // invoice has no code.
                                if (StringUtils.isEmpty(invoiceCode)) {
                                    invoiceInfo = invoiceNo;
                                }else {
                                    invoiceInfo = invoiceCode + "-" + invoiceNo;
                                }
                                failList.add(invoiceInfo);
                                continue;
                            }
                        }
                        // These three query types build JSON entries; every other query type is
                        // handled by serial number only.
                        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
                            String notDeductibleType = (String)getModel().getValue("not_deductible_type");
                            // This check runs inside the loop, so returning here stops the whole
                            // submit before either service call, even if some entries were already
                            // built.
                            if (StringUtils.isEmpty(notDeductibleType) && "undeduction".equals(queryType)) {
                                getView().showTipNotification(ResManager.loadKDString("不抵扣勾请填写不抵扣原因。", "SelectInvoiceExcelService_64", "imc-rim-formplugin", new Object[0]));
                                return;
                            }
                            taxDeductInvoiceArray.add(addTaxDeductInvoiceArray(main, invoiceType, taxPeriodDate, queryType, notDeductibleType));
                        } else {
                            transportDeductSerialNos.add(main.getString("serial_no"));
                        }
                    }
                        // Both calls are made every time, even when one of the lists is empty.
                        selectSerive.readyDeductSelect(taxDeductInvoiceArray,"4",taxPeriodDate,batchNo);
                        selectSerive.readyDeductTransport(transportDeductSerialNos,"2",taxPeriodDate,batchNo);

                    // Three outcomes: nothing failed, every loaded invoice failed, or only some
                    // did. failList is inserted through List.toString, for example "[123-456,
                    // 789]".
                    if (failList.isEmpty()) {
                        this.getView().returnDataToParent(ResManager.loadKDString("提交预勾选成功。", "ReadyDudectSelectPlugin_15", "imc-rim-formplugin"));
                    }else if (failList.size() == mainObject.length){
                        this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选失败：%s 开票日期不得小于税款所属期","ReadyDudectSelectPlugin_38","imc-rim-formplugin"),failList));
                    }else {
                        this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选成功,部分发票数据提交失败：%s 开票日期不得小于税款所属期","ReadyDudectSelectPlugin_37","imc-rim-formplugin"),failList));
                    }
                    // Closing right after returnDataToParent hands the message to the parent.
                    this.getView().close();
                    return;
                }
            }
            // Reached when there are no custom params or no invoice was loaded.
            this.getView().returnDataToParent(ResManager.loadKDString("操作失败", "ReadyDudectSelectConfirmPlugin_48", "imc-rim-formplugin"));
        }
    }

    /**
     * Builds one entry for the deduction service from the loaded invoice and the chosen tax
     * period.
     */
    private JSONObject addTaxDeductInvoiceArray(DynamicObject main, Long invoiceType, Date taxPeriodDate, String queryType, String notDeductibleType) {
        JSONObject example = new JSONObject();
        example.put("serial_no", main.getString("serial_no"));
        example.put("invoice_type", invoiceType);
        // Purpose "1" is the default for "deduction"; "undeduction" gives "2" and also carries the
        // reason, and "drawback" gives "3".
        String deductionPurpose = "1";
        if ("undeduction".equals(queryType)) {
            deductionPurpose = "2";
            example.put("not_deductible_type", notDeductibleType);
        }else if ("drawback".equals(queryType)) {
            deductionPurpose = "3";
        }
        example.put("deduction_purpose", deductionPurpose);
        // invoice_code is left out for the HGJKS and ELECTRIC_SPECIAL types; every other type
        // sends it.
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            example.put("invoice_code", main.getString("invoice_code"));
        }
        example.put("invoice_no", main.getString("invoice_no"));
        example.put("effective_tax_amount", main.get("effective_tax_amount"));
        // The period is sent as "yyyyMM" with no separator, unlike the "yyyy-MM" strings used in
        // the month check.
        example.put("tax_period", DateUtils.format(taxPeriodDate, "yyyyMM"));
        example.put("authenticate_flag", "4");
        return example;
    }
}
