/*
 * Handles the back action of the mobile collection page by reading the page's custom parameters
 * and the invoice and attachment selections cached under the index page id. When either selection
 * holds entries, the user must confirm before leaving. The confirm dialog is tagged with this
 * operation's type, and a Yes answer in confirmCallBack rereads the parameters and runs back. With
 * no cached selection, back runs at once and either closes the view or opens the configured
 * closed-callback URL.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;

import org.apache.commons.lang.StringUtils;

/**
 * description: 返回按钮操作逻辑
 */
public class BackOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(BackOperateService.class);

    public BackOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String indexPageId = (String) customParam.get("indexPageId");
        // Cache keys are the index page id plus a fixed suffix, so each index page keeps its own
        // selection.
        String invoiceCacheStr = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachCacheStr = CacheHelper.get(indexPageId + "cache_selected_attach");
        if (!StringUtils.isEmpty(invoiceCacheStr) || !StringUtils.isEmpty(attachCacheStr)) {
            // Both strings are parsed even if only one is non-empty; the parsed results are
            // checked again below, so a cached value that parses to an empty object or array does
            // not trigger the prompt.
            JSONObject invoiceObj = JSONObject.parseObject(invoiceCacheStr, Feature.OrderedField);
            JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
            if (!CollectionUtils.isEmpty(invoiceObj) || !CollectionUtils.isEmpty(attachObj)) {
                // The Yes and No captions are overridden, keyed by the integer value of each
                // MessageBoxResult.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin"));
                // The listener carries this operation's type, so the answer comes back under that
                // id.
                plugin.getView().showConfirm(
                        ResManager.loadKDString("请确认是否返回？",
                                "BackOperateService_1",
                                "imc-rim-formplugin"),
                        ResManager.loadKDString("请使用“导入单据”按钮导入发票，直接返回采集的发票将无法导入单据。",
                                "BackOperateService_0",
                                "imc-rim-formplugin"),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete,
                        new ConfirmCallBackListener(type),
                        btnNameMaps);
                // Returning here defers leaving the page until the user answers the dialog.
                return;
            }
        }
        back(customParam);
    }

    private void back(Map<String, Object> customParam) {
        String closedCallBackUrl = (String) customParam.get("closedCallBackUrl");
        // Without a callback URL the page is simply closed; otherwise the helper opens that URL
        // using the same custom parameters.
        if (StringUtils.isEmpty(closedCallBackUrl)) {
            plugin.getView().close();
        } else {
            OpenCloseCallBackUrlUtils.openCloseCallBackUrl(plugin, "custom_open_url", customParam);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes leaves the page open and the cached selection untouched.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            back(customParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing a child form needs no handling for the back action.
        return;
    }
}
