/*
 * Mobile form for naming or renaming an invoice label. It opens with the label's current name and
 * id, and the flex_ok button checks the edited name before handing {className, classId} back to
 * the calling form and closing.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;

import org.apache.commons.lang3.StringUtils;

public class InvoiceClassEditMobileFormPlugin extends AbstractMobFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { "flex_ok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String className = (String) getView().getFormShowParameter().getCustomParam("className");
		String classId = (String) getView().getFormShowParameter().getCustomParam("classId");
		// Prefill happens only when a name is passed, and classId must then be numeric, since
		// Long.parseLong throws on null or non-digits.
		if (StringUtils.isNotBlank(className)) {
			getModel().setValue("classname", className);
			getModel().setValue("classid", Long.parseLong(classId));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if (StringUtils.equals(key, "flex_ok")) {
			String className = (String) this.getModel().getValue("classname");
			// Trimming first makes a name of only spaces count as empty, and the trimmed name is
			// what gets checked and returned.
			className = StringUtils.trim(className);
			if (StringUtils.isEmpty(className)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("标签名不能为空。", "InvoiceClassEditMobileFormPlugin_0", "imc-rim-formplugin"),
						5000);
				return;
			}
			Long pkId = (Long) this.getModel().getValue("classid");
			String classUser = (String) getView().getFormShowParameter().getCustomParam("classUser");
			// classUser must be numeric. A non-null result for this name, user and id is treated
			// as a duplicate name and blocks the return.
			if (InvoiceClassService.getInstance().getClassInfoJson(className, Long.parseLong(classUser), pkId) != null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("标签名称已存在。", "InvoiceClassEditMobileFormPlugin_1", "imc-rim-formplugin"),
						5000);
				return;
			}
			JSONObject returnData = new JSONObject();
			returnData.put("className", className);
			returnData.put("classId", pkId);
			this.getView().returnDataToParent(returnData.toJSONString());
			this.getView().close();
		}

	}

}
