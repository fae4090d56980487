/*
 * Guards the default bill-match rule on the rule list. afterCreateNewData looks up the rule with
 * BillMatchRuleUtil.DEFAULT_RULE_ID and, when its creating org is not the root org, moves the
 * creating, use and org fields to the root org, sets global sharing, runs the base-data control
 * change handler and saves it. itemClick rejects the bdctrlchange action by throwing
 * KDBizException whenever the default rule is among the selected rows.
 */
package kd.imc.rim.formplugin.billmatch.rule;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.CtrlstrategyEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @Description 发票自动勾选规则单据列表插件
 **/
public class BillMatchRuleListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cached lookup with no select fields only confirms that the rule exists. The record
        // is then reloaded in full with loadSingle before it is changed and saved.
        DynamicObject defaultMatchRule = BusinessDataServiceHelper.loadSingleFromCache("rim_bill_match_rule", "",
                new QFilter("id", "=", BillMatchRuleUtil.DEFAULT_RULE_ID).toArray());
        if (defaultMatchRule != null) {
            defaultMatchRule = BusinessDataServiceHelper.loadSingle(defaultMatchRule.getPkValue(),
                    "rim_bill_match_rule");
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // 默认规则同步改为全局维度，集团组织创建&使用
            if (DynamicObjectUtil.getDynamicObjectLongValue(defaultMatchRule.get("createorg")) != rootOrgId) {
                defaultMatchRule.set("createorg", rootOrgId);
                defaultMatchRule.set("useorg", rootOrgId);
                defaultMatchRule.set("org", rootOrgId);// 使用组织
                // srccreateorg is written only when the entity actually has that property.
                if (CommonUtils.dynamicObjectContainsProperty(defaultMatchRule, "srccreateorg")) {
                    defaultMatchRule.set("srccreateorg", rootOrgId);// 原创建组织 
                }
                defaultMatchRule.set("ctrlstrategy", CtrlstrategyEnum.SHARED_GLOBALLY.getCode());// 全局共享
                // Called after the org and strategy fields are set and before the save, so the
                // handler sees the new values.
                BaseDataServiceHelper.baseDataCtrlChangeHandler(defaultMatchRule);
                SaveServiceHelper.save(new DynamicObject[] {defaultMatchRule});
            }
        }
    }
    
    /**
     * @see AbstractListPlugin#itemClick(ItemClickEvent)
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String id = evt.getItemKey();
        if("bdctrlchange".equals(id)){
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            // A selection that includes the default rule is rejected as a whole, even if other
            // rules are selected with it, and throwing ends the click handling.
            if(Arrays.asList(rows.getPrimaryKeyValues()).contains(BillMatchRuleUtil.DEFAULT_RULE_ID)){
                throw new KDBizException(ResManager.loadKDString("默认规则不允许变更管控策略。", "BillMatchRuleListPlugin_0", "imc-rim-formplugin"));
            }
        }
    }
}
