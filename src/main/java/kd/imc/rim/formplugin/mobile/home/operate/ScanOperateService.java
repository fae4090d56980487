/*
 * Runs QR-code invoice collection on the mobile page. operate sends the callYZJApi client command
 * to start a scan, and the scanned text comes back later in customEvent. A single https URL is
 * treated as a blockchain invoice: its query parameters and a fetched user key go to the invoice
 * cloud, and the returned invoice fields are then checked. Any other code is split on commas,
 * filtered by its type code and checked directly. A successful check opens the floating check-info
 * form with the invoice data; any failure shows an error notification instead.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorCodeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 扫码采集.
 */
public class ScanOperateService extends AbstractOperateService {
    /**
     * Type codes accepted at index 1 of a comma-separated QR code; checkInvoice rejects any code
     * whose type is not in this list.
     */
    private static String[] VAT_TYPE = new String[]{"10", "04", "01", "31", "20", "32", "33", "34"};
    private static Log LOGGER = LogFactory.getLog(ScanOperateService.class);

    private InvoiceCollectService invoiceCollectService;

    public ScanOperateService(String type, AbstractFormPlugin plugin) {
        this.invoiceCollectService = new InvoiceCollectService();
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // When getCheckType reports true, scanning is refused before any client command is sent.
        boolean isLqcheck = getCheckType();
        if (isLqcheck) {
            plugin.getView().showTipNotification(ResManager.loadKDString("扫码采集不支持使用乐企通道", "InvoiceCollectEnterPlugin_3", "imc-rim-formplugin"));
            return;
        }
        LOGGER.info("移动端扫码采集");

        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        args.put("needResult", 1);
        map.put("args", args);
        // The map names the client API method and its arguments; the scan result does not return
        // here but arrives later through customEvent.
        plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});
        // Records in the page cache that the pending scan is an invoice scan.
        plugin.getPageCache().put("scanQRCodeType", "invoice");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果：" + value);
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String infoStr = qrcodeInfo.getString("qrcode_str");
        String[] invoice = infoStr.split(",");
        JSONObject checkResultJson = new JSONObject();
        if ((invoice.length == 1) && (invoice[0].startsWith("https"))) {
            try {
                // If an IOException occurs, checkResultJson stays an empty object, so errcode is
                // null and flow reaches the error branch with a blank description, which shows the
                // generic check-failed message.
                checkResultJson = this.isBlockChain(invoice);
            } catch (IOException ioException) {
                LOGGER.error("区块链发票接口获取userKey异常：" + ioException.getMessage());
            }
        } else {
            boolean isAllow = this.checkInvoice(invoice);
            if (!isAllow) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("非增值税发票不支持扫码。", "ScanOperateService_0", "imc-rim-formplugin"));
                return;
            }
            checkResultJson = this.notBlockChain(invoice);
        }
        // isBlockChain returns null when getUserKey found no AWS config, and in that case both
        // that notification and this one are shown.
        if (checkResultJson == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("查验返回结果为空。", "ScanOperateService_1", "imc-rim-formplugin"));
            return;
        }
        if ("0000".equals(checkResultJson.getString("errcode"))) {
            JSONObject invoiceInfo = checkResultJson.getJSONObject("data");
            // mainId sits at the top level of the result and is copied into the invoice data so
            // the check-info form receives it.
            Long mainId = checkResultJson.getLong("mainId");
            invoiceInfo.put("mainId", mainId);
            String serialNo = invoiceInfo.getString("serialNo");
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            // Looks up a stored snapshot URL by serial number; snapshotUrl is first set to null so
            // the key is present even when no file row exists.
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});
            invoiceInfo.put("snapshotUrl", null);
            if (!ObjectUtils.isEmpty(object)) {
                invoiceInfo.put("snapshotUrl", object.get("snapshot_url"));
            }
            plugin.getView().getPageCache().put("mobileCheckInvoiceInfo", invoiceInfo.toJSONString());
            Map<String, Object> customParams = getCustomParams();
            customParams.put("invoice_info", invoiceInfo);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_mobile_check_info");
            // The event code tied to this page id is added before the parameters are set on the
            // form.
            FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The close callback id mobile_min is passed to the plugin when the floating form
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "mobile_min"));
            plugin.getView().showForm(showParameter);
        } else {
            String desc = checkResultJson.getString("description");
            // Descriptions that are blank or that mention the edit button are replaced by a
            // generic check-failed message.
            if (StringUtils.isBlank(desc) || desc.contains(ResManager.loadKDString("编辑按钮", "ScanOperateService_2", "imc-rim-formplugin"))) {
                desc = ResManager.loadKDString("发票不规范，查验失败", "ScanOperateService_3", "imc-rim-formplugin");
            }
            plugin.getView().showErrorNotification(desc);
        }
    }

    /**
     * Reads code, number, amount, date and check code from indices 2 to 6; getValue returns null
     * for any index past the end. Any exception becomes a PARAM_FORMAT_ERROR result with the
     * unsupported-code message, so customEvent shows that text.
     */
    private JSONObject notBlockChain(String[] invoice) {
        try {
            String invoiceCode = this.getValue(invoice, 2);
            String invoiceNo = this.getValue(invoice, 3);
            String invoiceAmountStr = this.getValue(invoice, 4);
            String invoiceDateStr = this.getValue(invoice, 5);
            String checkCodeStr = this.getValue(invoice, 6);

            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // The check code is cut to its last six characters when longer than five, e.g.
            // "12345678901234567890" becomes "567890".
            if ((checkCodeStr != null) && (checkCodeStr.length() > 5)) {
                checkCodeStr = checkCodeStr.substring(checkCodeStr.length() - 6);
            }
            JSONObject checkResultJson = new JSONObject();
            Map<String, Object> indexInfo = getCustomParams();
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo, CollectTypeEnum.H5_SCAN.getCode());
            businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin"));
            // With no check code, only the amount is sent; with no amount, only the check code is
            // sent; otherwise both are sent.
            if (StringUtils.isEmpty(checkCodeStr)) {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), null, businessParam);
            } else if (StringUtils.isEmpty(invoiceAmountStr)) {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, null, checkCodeStr, businessParam);
            } else {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), checkCodeStr, businessParam);
            }
            LOGGER.info("移动端扫码采集发票查验结果：" + checkResultJson);
            return checkResultJson;
        } catch (Exception e) {
            LOGGER.error("扫描二维码格式转换失败：" + e);
            JSONObject checkResultJson = new JSONObject();
            checkResultJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            checkResultJson.put("description", ResManager.loadKDString("暂不支持该票扫描二维码上传。", "ScanOperateService_5", "imc-rim-formplugin"));
            return checkResultJson;
        }
    }

    /**
     * Returns null rather than throwing when the array is null or too short for the index.
     */
    private String getValue(String[] invoice, int index) {
        if ((invoice != null) && (invoice.length > index)) {
            return invoice[index];
        }
        return null;
    }

    /**
     * Takes the text after the first '?' and splits it on '&'. Each pair is split on its first '='
     * only, so values may contain '='. Only hash, bill_num and total_amount are kept, as txHash,
     * invoiceNo and totalAmount. Example: "?hash=ab&bill_num=12&x=1" gives {txHash=ab,
     * invoiceNo=12}.
     */
    private JSONObject isBlockChain(String[] invoice) throws IOException {
        String path = invoice[0];
        int i = path.indexOf('?');
        String pathValue = "";
        // If there is no '?' or the '?' is the last character, pathValue stays empty; splitting it
        // yields one blank entry, which the loop skips.
        if ((i >= 0) && (i + 1 < path.length())) {
            pathValue = path.substring(i + 1);
        }
        String[] keyValueStr = pathValue.split("&");
        Map<String, Object> map = Maps.newHashMap();
        for (String keyValue : keyValueStr) {
            if (!StringUtils.isBlank(keyValue)) {
                String[] kv = keyValue.split("=", 2);
                String key = kv[0];
                String value = kv.length > 1 ? kv[1] : "";
                if (StringUtils.equals(key, "hash")) {
                    map.put("txHash", value);
                } else if (StringUtils.equals(key, "bill_num")) {
                    map.put("invoiceNo", value);
                } else if (StringUtils.equals(key, "total_amount")) {
                    map.put("totalAmount", value);
                }
            }
        }
        JSONObject checkResultJson = new JSONObject();
        JSONObject userKeyResult = this.getUserKey();
        // If the user-key call fails, its own result (null or an error object) is returned, and
        // customEvent reports it.
        if ((userKeyResult != null) && ("0000".equals(userKeyResult.getString("errcode")))) {
            String userKey = userKeyResult.getJSONObject("data").getString("userKey");
            map.put("userKey", userKey);
            JSONObject resData = AwsFpyService.newInstance().postAppJson("block_chain_check", Long.valueOf(RequestContext.get().getOrgId()), map);
            LOGGER.info("移动端区块链发票-发票云返回结果：" + resData);
            // If the invoice cloud reports an error, the empty checkResultJson is returned, so
            // customEvent shows the generic check-failed message.
            if ((resData != null) && ("0000".equals(resData.getString("errcode")))) {
                Map<String, Object> indexInfo = getCustomParams();
                JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo, CollectTypeEnum.H5_SCAN.getCode());
                businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin"));
                JSONObject invoiceDataJson = resData.getJSONObject("data");
                String invoiceCode = invoiceDataJson.getString("invoiceCode");
                String invoiceNo = invoiceDataJson.getString("invoiceNo");
                String invoiceDate = invoiceDataJson.getString("invoiceDate");
                String invoiceAmount = invoiceDataJson.getString("amount");
                String checkCode = invoiceDataJson.getString("checkCode");
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate, BigDecimalUtil.transDecimal(invoiceAmount), checkCode, businessParam);
            }
            return checkResultJson;
        }
        return userKeyResult;

    }

    /**
     * 获取UserKey
     */
    private JSONObject getUserKey() throws IOException {
        // The MD5 hex of the page id serves as linkKey, billNumber and bxd_key.
        String linkKey = plugin.getView().getPageId();
        linkKey = MD5.md5Hex(linkKey);
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        JSONObject config = service.getAwsConfig(orgId);
        // With no config, a notification is shown and null is returned.
        if (ObjectUtils.isEmpty(config)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("AwsConfig为空", "ScanOperateService_6", "imc-rim-formplugin"));
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 of client_id, client_secret and timestamp concatenated, and that
        // same timestamp string is sent with it.
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", Long.parseLong(request.getUserId()));
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", linkKey);
        // random is a second clock read and may differ from timestamp.
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", linkKey);
        map.put("bxd_key", linkKey);
        map.put("ticketParam", "00000");
        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult = service.postAppJson(url, map.toJSONString());
        LOGGER.info("移动端扫码区块链发票userKey：" + userKeyResult);
        return userKeyResult;
    }

    /**
     * Rejects codes with fewer than three comma parts; otherwise the type code at index 1 must be
     * in VAT_TYPE. For example, "01,10,…" passes because "10" is listed.
     */
    private boolean checkInvoice(String[] invoice) {
        boolean flag = true;
        if (invoice.length < 3) {
            flag = false;
        } else {
            String invoiceType = getValue(invoice, 1);
            if (!Arrays.asList(VAT_TYPE).contains(invoiceType)) {
                flag = false;
            }
        }
        return flag;
    }
}
