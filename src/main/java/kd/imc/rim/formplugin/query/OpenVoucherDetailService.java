/*
 * Maintains voucher details for selected invoices in two steps. openAddVouch collects the serial
 * numbers of the chosen invoices, and of those that already carry a voucher number, and caches
 * both in the page cache. It then either asks the user to confirm overwriting, or opens the
 * voucher form modally with a close callback tagged with type. updateVouch takes the data returned
 * by that form, writes the voucher id, number and dates onto every invoice whose serial number is
 * listed, and saves them.
 */
package kd.imc.rim.formplugin.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 维护发票的凭证信息（凭证页 rim_add_vouch）
 */
public class OpenVoucherDetailService {

    /**
     * Form id of the voucher entry page, which opens modally.
     */
    private static final String FORM_ADD_VOUCH = "rim_add_vouch";

    private OpenVoucherDetailService() {
    }

    /**
     * 缓存所选发票的流水号（add_vouch_serials）和其中已有凭证的（is_vouch_serials），都以逗号结尾；
     * 有发票已有凭证时先确认是否覆盖（回调id为type），否则直接打开凭证页
     */
    public static void openAddVouch(AbstractFormPlugin plugin, String type, Object[] invoicePks) {
        StringBuilder serials = new StringBuilder();
        StringBuilder vouchSerials = new StringBuilder();
        // Primary keys that match no invoice add nothing to either list.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,vouch_no",
                new QFilter[]{new QFilter("id", "in", invoicePks)})) {
            // Example: for serials A and B where only B has a voucher, the cached strings are
            // "A,B," and "B,".
            serials.append(invoice.getString("serial_no")).append(',');
            if (!StringUtils.isBlank(invoice.getString("vouch_no"))) {
                vouchSerials.append(invoice.getString("serial_no")).append(',');
            }
        }
        plugin.getPageCache().put("add_vouch_serials", serials.toString());
        plugin.getPageCache().put("is_vouch_serials", vouchSerials.toString());
        // When confirmation is needed, the form is not opened here; the cached serials are what
        // remain for the confirm callback with id type.
        if (vouchSerials.length() > 0) {
            plugin.getView().showConfirm(ResManager.loadKDString("所选发票中有发票已有凭证信息，继续将覆盖原凭证信息，是否继续？",
                    "OpenVoucherDetailService_0", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(type));
            return;
        }
        // The form receives the same two strings as the cache, under different keys.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("serials", serials.toString());
        customParams.put("isVouchSerials", vouchSerials.toString());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ADD_VOUCH);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is type, so the list plugin routes the returned data to a service for
        // the same button.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 把凭证页返回的凭证信息写到发票上
     *
     * @param data serials（逗号分隔的流水号）、vouch_id、vouch_no、business_date、account_date
     */
    public static void updateVouch(Map<String, Object> data) {
        // The comma-separated string becomes a list of serial numbers for the in filter.
        List<String> serialNos = CommonUtils.getMultiValues((String) data.get("serials"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,vouch_id,vouch_no,vouch_business_date,vouch_account_date",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        // Every matched invoice gets the same four values, which overwrite any earlier voucher.
        for (DynamicObject invoice : invoices) {
            invoice.set("vouch_id", data.get("vouch_id"));
            invoice.set("vouch_no", data.get("vouch_no"));
            invoice.set("vouch_business_date", data.get("business_date"));
            invoice.set("vouch_account_date", data.get("account_date"));
        }
        // A single save call stores all the loaded invoices.
        SaveServiceHelper.save(invoices);
    }
}
