/*
 * Stores a test payload in the cache for one service, under the key "Lq-" plus the service value.
 * On the toolbar's save item it reads the service and JSON text fields: with no service it stops
 * with a tip, and with empty text it removes the cached entry. Otherwise it parses and logs the
 * JSON and replaces an "sjl" array with its ZipUtil-compressed string. It then caches the JSON
 * with a timeout from the leqi_test_timeout setting. The success message follows both the removal
 * and the store.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.ZipUtil;

/**
 * 乐企测试插件---缓存乐企测试数据
 *
 */
public class LeqiTestPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(LeqiTestPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // Without this listener on toolbarap, itemClick would not receive the save click.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            String json = (String) this.getModel().getValue("largetextfield_tag");
            String service = (String) this.getModel().getValue("service");
            // Checked first because the cache key is built from the service value.
            if (StringUtils.isEmpty(service)) {
                getView().showTipNotification(ResManager.loadKDString("接口不能为空", "LeqiTestPlugin_0", "imc-rim-formplugin"));
                return;
            }
            if (StringUtils.isEmpty(json)) {
                // 如果内容为空则删除缓存
                CacheHelper.remove("Lq-" + service);
            } else {
                JSONObject data = JSONObject.parseObject(json);
                // Logs the service code, its combo display name and the full payload before any
                // compression.
                LOGGER.info("缓存乐企测试数据:{}-{}-{}", service, MetadataUtil.getComboItemName(getView().getEntityId(), "service", service), data);
                // 明细
                if (!ObjectUtils.isEmpty(data)) {
                    try {
                        // If "sjl" is present but not an array, the exception is swallowed by the
                        // outer catch and the payload is cached unchanged.
                        JSONArray sjl = data.getJSONArray("sjl");
                        if (sjl != null) {
                            // 压缩
                            String jmsjl;
                            try {
                                jmsjl = ZipUtil.compress(sjl.toJSONString());
                                // The compressed string replaces the array under the same key, so
                                // readers of the cache get "sjl" as compressed text, not as an
                                // array.
                                data.put("sjl", jmsjl);
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Read under the key leqi_test_timeout, with 7200 passed as the default argument.
                int timeout = InvoiceDownloadConstant.getPageSizeFromConfig(7200, "leqi_test_timeout");
                CacheHelper.put("Lq-" + service, data.toJSONString(), timeout);
            }
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "LeqiTestPlugin_1", "imc-rim-formplugin"));
        }
    }
}
