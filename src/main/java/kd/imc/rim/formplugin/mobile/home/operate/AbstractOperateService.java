/*
 * Gives mobile home-page button services a common base. A subclass implements operate and
 * overrides the confirm, closed and custom-event hooks only when it needs them. Subclasses read
 * the host plugin and the button type from the two protected fields. The static deleteSelected
 * keeps the page-scoped selection caches in step after invoices or attachments are deleted: it
 * rewrites the per-currency invoice groups and the attachment id array, then stores both back for
 * two hours.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 移动端首页按钮的操作服务：首页插件按点击的按钮（type）建服务并调用 operate，确认、关闭回调和自定义事件也交给它。
 * 已选发票缓存（首页id + cache_selected_invoice）按币别分组：{币别id: {amount: 合计, ids: [发票id]}}；
 * 已选附件缓存（首页id + cache_selected_attach）为附件id数组
 */
public abstract class AbstractOperateService {

    /**
     * Lifetime in seconds of the rewritten selection caches; 7200 is two hours.
     */
    private static final int CACHE_SECONDS = 7200;

    protected AbstractFormPlugin plugin;

    protected String type;

    public abstract void operate();

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 需要确认的服务自己处理
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 打开子页面的服务自己处理
    }

    public void customEvent(CustomEventArgs e) {
        // 接收前端事件的服务自己处理
    }

    /**
     * 查验通道是否为乐企（参数 check_channel 为 5）
     */
    protected boolean getCheckType() {
        // The constant is compared against the setting, so an unset check_channel yields false
        // rather than an exception.
        return "5".equals(RimConfigUtils.getConfig("check_channel"));
    }

    /**
     * 首页参数的副本，可放入要传给子页面的值
     */
    protected Map<String, Object> getCustomParams() {
        // The HashMap copy lets a caller add entries for a child page without changing the map it
        // was built from.
        return new HashMap<>(FpzsMainService.getCustomParam(plugin));
    }

    /**
     * 从首页已选列表中去掉删除的发票（按币别扣减合计金额）和附件
     */
    public static void deleteSelected(String indexPageId, Map<Long, BigDecimal> invoiceAmounts, List<Long> deletedAttachIds,
                                      Map<Long, Long> currencyIds) {
        String invoiceKey = indexPageId + "cache_selected_invoice";
        String invoiceCache = CacheHelper.get(invoiceKey);
        if (StringUtils.isNotEmpty(invoiceCache)) {
            // OrderedField keeps the currency groups in their stored order when the JSON is
            // written back.
            JSONObject selected = JSONObject.parseObject(invoiceCache, Feature.OrderedField);
            for (Map.Entry<Long, BigDecimal> invoice : invoiceAmounts.entrySet()) {
                // An invoice that is absent from currencyIds maps to the key "null".
                String currency = String.valueOf(currencyIds.get(invoice.getKey()));
                JSONObject group = selected.getJSONObject(currency);
                // The amount is reduced only when the id was actually removed, so deleting the
                // same invoice twice cannot lower the total twice.
                if (group == null || !group.getJSONArray("ids").remove(String.valueOf(invoice.getKey()))) {
                    continue;
                }
                // Example: group {amount: 300, ids: ["1","2"]}; deleting invoice 2 worth 100
                // leaves amount 200 and ids ["1"].
                group.put("amount", BigDecimalUtil.transDecimal(group.get("amount")).subtract(BigDecimalUtil.transDecimal(invoice.getValue())));
                // Removing an emptied group keeps currencies with no selected invoices out of the
                // cache.
                if (group.getJSONArray("ids").isEmpty()) {
                    selected.remove(currency);
                }
            }
            // The cache is written back even when no invoice matched, which also renews the
            // two-hour lifetime.
            CacheHelper.put(invoiceKey, selected.toJSONString(), CACHE_SECONDS);
        }
        String attachKey = indexPageId + "cache_selected_attach";
        String attachCache = CacheHelper.get(attachKey);
        // A null attachment list skips this step, and a missing cache is not recreated.
        if (deletedAttachIds != null && StringUtils.isNotEmpty(attachCache)) {
            JSONArray attaches = JSONArray.parseArray(attachCache);
            for (Long attachId : deletedAttachIds) {
                // Attachment ids are matched in their string form.
                attaches.remove(String.valueOf(attachId));
            }
            CacheHelper.put(attachKey, attaches.toJSONString(), CACHE_SECONDS);
        }
    }
}
