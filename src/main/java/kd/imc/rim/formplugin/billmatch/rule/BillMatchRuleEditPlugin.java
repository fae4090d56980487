/*
 * Drives the bill-match rule edit form. A new rule gets the current org as its creating org and
 * "remark" as its default field key. Three tolerance checkboxes (invoice_amount, unit_price, num)
 * each show or hide their own panel, once after data binding and again whenever that checkbox
 * changes. The unit_convert_settings button opens the measure-unit conversion list in a new main
 * tab. The field_setting button opens rim_field_setting as a modal, and closedCallBack writes the
 * key and name it returns into the "key" field and the label labelap9.
 */
package kd.imc.rim.formplugin.billmatch.rule;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * @Description 发票自动勾选规则表单插件
 **/
public class BillMatchRuleEditPlugin extends AbstractFormPlugin {

    /**
     * Control key of the button that opens the unit conversion list.
     */
    private static final String UNIT_CONVERT_SETTINGS = "unit_convert_settings";
    /**
     * Control key of the button that opens the field picker dialog.
     */
    private static final String FIELD_SETTING = "field_setting";
    private static final String AMOUNT = "invoice_amount";
    private static final String PRICE = "unit_price";
    private static final String NUM = "num";
    
    /**
     * The three tolerance checkbox fields, each handled on its own by showTolerancePanel.
     */
    private static final String[] toleranceOptions = new String[] { AMOUNT, PRICE, NUM };
    
    /**
     * Action id that links the close callback to the field-setting dialog.
     */
    private static final String RIM_FIELD_SETTINGS = "rim_field_settings";

    @Override
    public void registerListener(EventObject e) {
        // Only these two controls are registered, so click() receives events from no others.
        this.addClickListeners(new String[] { UNIT_CONVERT_SETTINGS, FIELD_SETTING });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org comes from the request context, so it is the current user's org at creation
        // time.
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("createorg", orgId);
        //默认选中备注字段
        this.getModel().setValue("key", "remark");
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so an existing rule opens with its panels matching its stored
        // checkbox values, not only after a change.
        for(String option: toleranceOptions) {
            showTolerancePanel(option);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (UNIT_CONVERT_SETTINGS.equals(key)) {
            ListShowParameter showParameter = new ListShowParameter();
            // The generic list form is opened with bd_measureunitconv set as its bill.
            showParameter.setFormId("bos_list");
            // 设置单据标识
            showParameter.setBillFormId("bd_measureunitconv");
            // 设置显示类型
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if (FIELD_SETTING.equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("rim_field_setting");
            // Registers this plugin for the close event under RIM_FIELD_SETTINGS, which
            // closedCallBack checks.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, RIM_FIELD_SETTINGS));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the three tolerance flags refresh a panel; other property changes are ignored.
        if(AMOUNT.equals(fieldKey) || PRICE.equals(fieldKey) || NUM.equals(fieldKey)) {
            showTolerancePanel(fieldKey);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (RIM_FIELD_SETTINGS.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // When the dialog returns no data, the key field and label keep their previous values.
            if (returnData != null) {
                // The map holds "key" and "name", as built by FieldSettingPlugin's OK handler.
                Map<String, String> map = (Map<String, String>) returnData;
                String key = map.get("key");
                String name = map.get("name");
                getModel().setValue("key", key);
                // The label shows the chosen field's display name next to the stored key.
                Label labelAp = getView().getControl("labelap9");
                labelAp.setText(name);
            }
        }
    }
    
    /**
     * 显示误差对应的面板
     * @param option 误差选项 （invoice_amount，unit_price，num）
     */
    private void showTolerancePanel(String option) {
        // Value of the checkbox field. Each option maps to its own panel: invoice_amount to
        // flexpanelap15, unit_price to flexpanelap16, and num to flexpanelap17.
        Boolean optionValue = (Boolean)this.getModel().getValue(option);
        if(AMOUNT.equals(option)) {
            if(optionValue) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap15" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap15" });
            }
        }
        if(PRICE.equals(option)) {
            if(optionValue) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap16" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap16" });
            }
        }
        if(NUM.equals(option)) {
            if(optionValue) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap17" });
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap17" });
            }
        }
    }
}
