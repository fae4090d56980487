/*
 * Drives a dialog that lists the invoices handed over by the opening form and sends a selection
 * request back to it. afterCreateNewData reads the "invoices" custom parameter and builds one grid
 * row per invoice. It then hides columns and renames captions according to the invoice type and
 * the deduction purpose. On OK, click checks every row and either shows the collected problems or
 * returns a JSON param holding the invoices and deductName to the parent. Cancel just closes the
 * dialog.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class DeductEditPlugin extends AbstractFormPlugin {

    /**
     * Key used both as the model entry entity and as the grid control.
     */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Only these two buttons reach click; any other control key is ignored there.
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // drawbacktip and isselect start hidden and are shown again at the end only when the data
        // calls for them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"drawbacktip"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"isselect"});
        // 参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 发票
        String invoices = SerializationUtils.toJsonString(customParams.get("invoices"));
        // Serializing to JSON and parsing it again turns whatever the parameter holds into a
        // JSONArray of JSONObjects that the loop can read by key.
        JSONArray invoiceList = JSONObject.parseArray(invoices);
        EntryGrid entryGrid = this.getControl(ENTRY_GRID);
        // 抵扣目的
        String deductionPurpose = (String) customParams.get("deductionPurpose");
        // The grid's field edits are kept so that captions can be renamed after the rows are
        // filled.
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        // 发票中是否存在勾选状态
        boolean showCell = false;
        for (int i = 0; i < invoiceList.size(); i++) {

            JSONObject object = invoiceList.getJSONObject(i);
            //渲染信息
            int row = this.getModel().createNewEntryRow(ENTRY_GRID);
            this.getModel().setValue("id", object.getString("id"), row);
            // 发票状态
            String operateType = object.getString("operateType");
            // A single invoice with an operateType is enough to show the isselect column later.
            if (!StringUtils.isEmpty(operateType)) {
                showCell = true;
            }
            // Any operateType other than these two leaves isselect unset for the row.
            if ("deduction_unselect".equals(operateType)) {
                this.getModel().setValue("isselect", "0", row);
            } else if ("deduction_select".equals(operateType)) {
                this.getModel().setValue("isselect", "1", row);
            }
            this.getModel().setValue("invoice_code", object.getString("invoice_code"), row);
            this.getModel().setValue("serial_no", object.getString("serial_no"), row);
            Long itemInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            this.getModel().setValue("invoice_type", itemInvoiceType, row);

            String electronicNo = object.getString("electronic_no");
            // electronic_no is filled only for invoice types that carry it and only when the
            // number passes the check; otherwise the cell stays empty.
            if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(itemInvoiceType)
                    && InvoiceConvertUtils.checkElectronicNo(electronicNo)) {
                this.getModel().setValue("electronic_no", electronicNo, row);
            }
            this.getModel().setValue("invoice_no", object.getString("invoice_no"), row);
            this.getModel().setValue("invoice_date", object.getString("invoice_date"), row);
            this.getModel().setValue("saler_name", object.getString("saler_name"), row);
            this.getModel().setValue("saler_tax_no", object.getString("saler_tax_no"), row);
            this.getModel().setValue("invoice_amount", object.getString("invoice_amount"), row);
            this.getModel().setValue("total_tax_amount", object.getString("total_tax_amount"), row);
            this.getModel().setValue("buyer_tax_no", object.getString("buyer_tax_no"), row);
            this.getModel().setValue("authenticate_flag", object.getString("authenticate_flag"), row);
            this.getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")), row);
            //有效抵扣金额为空时,给它赋值为税额
            BigDecimal effectiveTaxAmount = object.getBigDecimal("effective_tax_amount");
            // Zero is treated like a missing value. An invoice with effective_tax_amount 0 and
            // total_tax_amount 13.00 shows 13.00.
            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                this.getModel().setValue("effective_tax_amount", effectiveTaxAmount, row);
            } else {
                this.getModel().setValue("effective_tax_amount", object.getString("total_tax_amount"), row);
            }
            // 不抵扣场景设置不抵扣原因默认值
            if ("2".equals(deductionPurpose)) {
                // For purpose "2" an empty reason defaults to "0". The OK check rejects "0", so
                // the user must still choose a real reason.
                String notDeductibleType = object.getString("not_deductible_type");
                if (StringUtils.isNotEmpty(notDeductibleType)) {
                    this.getModel().setValue("not_deductible_type", notDeductibleType, row);
                } else {
                    this.getModel().setValue("not_deductible_type", "0", row);
                }
            }
            // 存在勾选状态时取不抵扣原因
            if (!StringUtils.isEmpty(operateType)) {
                // This runs after the purpose "2" default, so for invoices with an operateType the
                // undeductReason value wins, even when it is empty.
                this.getModel().setValue("not_deductible_type", object.getString("undeductReason"), row);
            }
        }
        //海关缴款书
        if (String.valueOf(InputInvoiceTypeEnum.HGJKS.getCode()).equals(String.valueOf(customParams.get("invoicetype")))) {
            // Comparing as strings lets the invoicetype parameter match whether it arrives as a
            // number or as text. For the customs payment type the code, amount and electronic
            // number columns are hidden and the remaining ones are relabelled.
            getView().setVisible(Boolean.FALSE, new String[]{"invoice_code", "invoice_amount", "electronic_no"});
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if ("invoice_no".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("海关缴款书号码", "DeductEditPlugin_6", "imc-rim-formplugin")));
                }
                if ("total_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("税款金额", "DeductEditPlugin_7", "imc-rim-formplugin")));
                }
                if ("invoice_date".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("填发日期", "DeductEditPlugin_8", "imc-rim-formplugin")));
                }
                if ("effective_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("有效税款金额", "DeductEditPlugin_9", "imc-rim-formplugin")));
                }
            }
        } else if (String.valueOf(InputInvoiceTypeEnum.WITHHOLDING.getCode()).equals(String.valueOf(customParams.get("invoicetype")))) {
            // For the withholding type, invoice_code stays visible but is relabelled, and only the
            // amount and electronic number columns are hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount", "electronic_no"});
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if ("invoice_code".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("被扣缴纳税人识别号", "DeductEditPlugin_12", "imc-rim-formplugin")));
                }
                if ("invoice_no".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("代扣代缴完税凭证号", "DeductEditPlugin_10", "imc-rim-formplugin")));
                }
                if ("total_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("实缴金额", "DeductEditPlugin_11", "imc-rim-formplugin")));
                }
                if ("invoice_date".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("填发日期", "DeductEditPlugin_8", "imc-rim-formplugin")));
                }
            }
        }
        // 非不抵扣场景隐藏不抵扣原因
        if (!"2".equals(deductionPurpose)) {
            // Only one of the two columns is visible: the reason column in purpose "2", the
            // effective amount column otherwise.
            this.getView().setVisible(Boolean.FALSE, new String[]{"not_deductible_type"});
        } else {
            // 不抵扣场景隐藏有效抵扣金额
            this.getView().setVisible(Boolean.FALSE, new String[]{"effective_tax_amount"});
        }
        // isselect is shown only when at least one invoice carried an operateType.
        if (showCell) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"isselect"});
        }
        // 抵扣目的为3时展示提示
        if ("3".equals(deductionPurpose)) {
            // Only purpose "3" shows the drawback tip.
            this.getView().setVisible(Boolean.TRUE, new String[]{"drawbacktip"});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_GRID);
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // 查询类型
            Object queryType = parentCustomParams.get("querytype");
            // 操作类型
            Object operatetype = parentCustomParams.get("operatetype");
            //票种类型
            Object invoicetype = parentCustomParams.get("invoicetype");
            // 抵扣目的
            String deductionPurpose = (String) parentCustomParams.get("deductionPurpose");
            // 勾选名称
            String deductName = (String) parentCustomParams.get("deductName");
            // Going through String.valueOf lets invoicetype arrive either as a number or as text.
            Long invoiceType = Long.parseLong(String.valueOf(invoicetype));
            JSONArray invoices = new JSONArray();
            // The base request comes from the query type, the operation type and the invoice type.
            // The invoices and deductName are added only after every row passes.
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, operatetype, invoiceType);
            StringBuilder message = new StringBuilder();
            // Every row is checked, so all problems are reported together instead of stopping at
            // the first one.
            entryEntity.forEach(entry -> {
                String totalTaxAmount = entry.getString("total_tax_amount");
                // A negative tax amount marks a red-letter invoice: -5.00 is rejected, while 0 and
                // positive amounts pass.
                if (new BigDecimal(totalTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                    String format = ResManager.loadKDString("发票：%s红字发票不能抵扣。", "DeductEditPlugin_4", "imc-rim-formplugin");
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(entry.getString("invoice_code"),entry.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                String notDeductibleType = entry.getString("not_deductible_type");
                // "0" counts as empty here, which matches the default set when the rows were
                // built.
                if ("2".equals(deductionPurpose) && (StringUtils.isEmpty(notDeductibleType) ||
                        "0".equals(notDeductibleType))) {
                    String format = ResManager.loadKDString("发票：%s不抵扣原因不能为空。", "DeductEditPlugin_5", "imc-rim-formplugin");
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(entry.getString("invoice_code"),entry.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // Each row's JSON is built even when the row failed a check, but the whole array
                // is dropped if any message was collected.
                invoices.add(DeductionConstant.createSelectJson(entry, deductionPurpose));
            });
            if (StringUtils.isNotBlank(message.toString())) {
                // The dialog stays open after the messages are shown, so the user can correct the
                // rows and press OK again.
                ViewUtil.showMessage(this, deductName , message.toString(), 0, entryEntity.size());
                return;
            }
            param.put("invoices", invoices);
            param.put("deductName", deductName);
            // The data is returned to the parent before the dialog closes.
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }
    }
}
