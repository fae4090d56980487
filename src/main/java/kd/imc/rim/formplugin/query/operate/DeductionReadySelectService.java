/*
 * Validates the invoices selected in a list before pre-selection and, when all of them pass, opens
 * the rim_batch_ready_select form as a modal dialog. operate loads only the fields the checks read
 * and requires permission for all organizations of the selection. buildDesc then collects one
 * message block per failing invoice, and any failure shows them all in a failed operation result
 * without opening the dialog. On success the selected ids are put into the current form's custom
 * parameters, which go to the dialog as "param", and closedCallBack reports the dialog's returned
 * text and reloads the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 预勾选前校验：勾选状态，开票金额大于等于0，发票状态为“正常”或“部分红冲”，风险等级不是异常凭证，
 * 购方不是小规模纳税人；校验通过后打开批量预勾选页面
 */
public class DeductionReadySelectService extends InvoiceOperateService {

	/**
	 * The type is both the permission key and the identifier given to the close callback
	 * registered in operate.
	 */
	public DeductionReadySelectService(String type, AbstractFormPlugin plugin) {
		this.type = type;
		this.plugin = plugin;
	}

	@Override
	public void operate() {
		AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
		ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
		if (CollectionUtils.isEmpty(selectCollection)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0",
					"imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
		// Only the listed fields are loaded, so a new check in buildDesc that reads another field
		// must also add it here.
		DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
				"id, invoice_code, invoice_no, invoice_type, authenticate_flag, transport_deduction, buyer_tax_no, invoice_status, org_id, invoice_amount, invoice_risk_level",
				new QFilter[] { new QFilter("id", "in", invoiceIds) });
		if (invoices == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("查无此票", "DelPersonInvoiceOpenService_1",
					"imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		long[] orgIds = Arrays.stream(invoices).mapToLong(m -> m.getLong("org_id")).toArray();
		List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());

		// A false right side with an empty left side ends the operation without any message.
		Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
		if (permissionPair.getRight()) {
			StringBuilder desc = new StringBuilder();
			// Every invoice is checked before the dialog opens; a single failing invoice blocks
			// the whole selection.
			for (DynamicObject invoice : invoices) {
				buildDesc(desc, invoice);
			}
			if (StringUtils.isNotEmpty(desc)) {
				plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
				OperationResult operationResult = new OperationResult();
				operationResult.setSuccess(false);
				operationResult.setMessage(desc.toString());
				plugin.getView().showOperationResult(operationResult);
			} else {
				Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
				// The ids are added to the current form's custom parameter map, and that map,
				// querytype included, is passed to the dialog below.
				customParams.put("invoiceIds", invoiceIds);

				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("rim_batch_ready_select");
				showParameter.setParentPageId(plugin.getView().getPageId());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// Registers the plugin to be called back under this type when the dialog closes.
				CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
				showParameter.setCustomParam("param", customParams);
				showParameter.setCloseCallBack(closeCallBack);
				plugin.getView().showForm(showParameter);
			}
		} else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
			plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
		}
	}

	private void buildDesc(StringBuilder desc, DynamicObject invoice) {
		Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
		// A missing querytype becomes the text "null" and so takes the transport branch.
		String queryType = customParams.get("querytype") + "";
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
		String invoiceCode = invoice.getString("invoice_code");
		String invoiceNo = invoice.getString("invoice_no");
		String invoiceInfo;
		if (StringUtils.isEmpty(invoiceCode)) {
			invoiceInfo = invoiceNo;
		} else {
			invoiceInfo = invoiceCode + "-" + invoiceNo;
		}
		StringBuilder subDescStr = new StringBuilder();
		// 货运发票操作不验证authenticate_flag,验证transport_deduction字段
		if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
			String authenticateFlag = invoice.getString("authenticate_flag");
			// On these three query types, authenticate_flag values "1", "2", "3" and "5" are
			// rejected; any other value, empty included, passes this check.
			if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag)
					|| "5".equals(authenticateFlag)) {
				subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
						"DeductionReadySelectService_1", "imc-rim-formplugin",
						new Object[0])).append(ViewUtil.LINE_SEPARATOR);
			}
		} else {
			String transportDeduction = invoice.getString("transport_deduction");
			// On the transport branch only transport_deduction "1" is rejected.
			if ("1".equals(transportDeduction)) {
				subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
						"DeductionReadySelectService_1", "imc-rim-formplugin",
						new Object[0])).append(ViewUtil.LINE_SEPARATOR);
			}
		}

		// Invoices of the HGJKS type skip the amount, status and risk checks but still go through
		// the taxpayer check below.
		if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			// 开票金额必须大于等于0，否则提示：
			BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("invoice_amount"));
			// ZERO.compareTo(amount) > 0 holds only for a negative amount: -10.00 is rejected,
			// while 0 and 100.00 pass.
			if (BigDecimal.ZERO.compareTo(invoiceAmount) > 0) {
				subDescStr
						.append(ResManager.loadKDString("开票金额必须大于等于0，请下载更新发票", "DeductionReadySelectService_2",
								"imc-rim-formplugin", new Object[0]))
						.append(ViewUtil.LINE_SEPARATOR);
			}
			// 若发票状态不为空且不为0-正常或7-部分红冲，不允许勾选，提示：只允许勾选发票状态为“正常”和“部分红冲”的发票，请下载更新发票
			String invoiceStatus = invoice.getString("invoice_status");
			// An empty status passes, as do "0" and "7"; any other value, such as "2", adds the
			// message.
			if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
				subDescStr
						.append(ResManager.loadKDString("只允许勾选发票状态为“正常”和“部分红冲”的发票，请下载更新发票",
								"DeductionReadySelectService_3", "imc-rim-formplugin", new Object[0]))
						.append(ViewUtil.LINE_SEPARATOR);
			}
			String invoiceRiskLevel = invoice.getString("invoice_risk_level");
			// Only a risk level of exactly "3" is rejected; empty and other values pass.
			if (StringUtils.isNotEmpty(invoiceRiskLevel) && "3".equals(invoiceRiskLevel)) {
				subDescStr
						.append(ResManager.loadKDString("请勿勾选异常凭证，若状态有误请下载更新", "DeductionReadySelectService_4",
								"imc-rim-formplugin", new Object[0]))
						.append(ViewUtil.LINE_SEPARATOR);
			}
		}
		// 购方税号为空则使用当前组织的所属纳税人税号，判断是否为小规模纳税人，若是则提示：小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改
		String taxNo = invoice.getString("buyer_tax_no");
		// The tax number falls back to the invoice's organization and, when org_id reads as 0, to
		// the organization of the current request.
		if (StringUtils.isEmpty(taxNo)) {
			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org_id"));
			if (orgId == 0L) {
				orgId = RequestContext.get().getOrgId();
			}
			taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		}
		// This check runs for every invoice type, and its message adds to any earlier ones in the
		// same invoice's entry.
		if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
			subDescStr.append(ResManager.loadKDString("小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改",
					"DeductionReadySelectService_5", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
		}

		// Only a failing invoice adds text: its label, a colon, then its messages, each ended by
		// the line separator.
		if (StringUtils.isNotEmpty(subDescStr.toString())) {
			desc.append(invoiceInfo).append(":").append(subDescStr);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// A null return leaves the list and its selection untouched.
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		// The return value is compared as text with the localized success message; an exact match
		// shows a success notification and any other text is shown as a tip.
		if (ResManager.loadKDString("提交预勾选成功。", "ReadyDudectSelectPlugin_15", "imc-rim-formplugin", new Object[0])
				.equals(returnData + "")) {
			plugin.getView().showSuccessNotification(returnData + "");
		} else {
			plugin.getView().showTipNotification(returnData + "");
		}
		// The list is cleared and reloaded for every non-null return, whether or not it reports
		// success.
		BillList billlist = plugin.getControl("billlistap");
		billlist.clearSelection();
		billlist.refresh();
	}
}
