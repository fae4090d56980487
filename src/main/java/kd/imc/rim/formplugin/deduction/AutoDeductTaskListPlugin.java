/*
 * Guards the enable operation of the automatic deduction task list. It loads the selected task
 * records, gathers the taxpayer tax numbers from each task's userorg rows, and has
 * DeductionUtils.checkTaxStatus append any problems to one shared message labelled by task name.
 * If any text results, the message is shown and the whole enable is cancelled, so no selected task
 * is enabled when one of them fails.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 自动抵扣任务配置列表插件
 */
public class AutoDeductTaskListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();
        if ("enable".equals(operationKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no rows selected, nothing is loaded or checked and the operation goes ahead.
            if (!CollectionUtils.isEmpty(selectedRows)) {
                DynamicObject[] configs = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("rim_auto_deduction_task"));
                if (!ObjectUtils.isEmpty(configs)) {
                    StringBuilder msg = new StringBuilder();
                    for (DynamicObject config : configs) {
                        DynamicObjectCollection userorg = config.getDynamicObjectCollection("userorg");
                        // Tax numbers are taken from each row as stored, and one check call is
                        // made per task, so the message groups problems by task name.
                        List<String> taxNos = userorg.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.toList());
                        DeductionUtils.checkTaxStatus(taxNos, msg, config.getString("name"));
                    }
                    if (StringUtils.isNotBlank(msg.toString())) {
                        ViewUtil.showMessage(this, msg.toString());
                        args.setCancel(true);
                    }
                }
            }
        }
    }

}
