/*
 * Runs a hand-matching dialog whose interface lives in the custom control "customcontrolap". The
 * form's "data" custom parameter is sent to the control as an "init" event when new data is
 * created. The OK button asks the control for its current state with a "saveMatch" event.
 * customEvent handles the front end's "search", "countMatch" and "saveMatch" replies. search
 * filters the unmatched inbound bills kept in the custom parameters. countMatch recalculates the
 * match degree against the rule named by the "matchRule" parameter. saveMatch returns the invoices
 * without discount rows, the inbound bills and the degree to the parent page, then closes the
 * dialog. Each reply to the control first goes through setShowTitleInfo and then openCustom.
 */
package kd.imc.rim.formplugin.billmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

/**
 * 手工匹配插件
 */
public class HandMatchPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(HandMatchPlugin.class);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject data = (JSONObject) customParams.get("data"); //匹配的信息
        // Type "view" hides the OK button, so the dialog can show a match but cannot start a save.
        if (data != null && "view".equals(data.getString("type"))) {
            getView().setVisible(Boolean.FALSE, "btnok");
        }
        logger.info("开始进入手工匹配页面返回给前端的数据：{}", data);
        BillMatchService.setShowTitleInfo(data);
        // "init" is sent even when data is null.
        BillMatchService.openCustom(data, "init", (CustomControl) getControl("customcontrolap"), getView().getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Assumes the form has a "btnok" button; its clicks go to click below.
        Button saveButton = this.getControl("btnok");
        saveButton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {

            // Permission is checked before anything is sent. OK does not save here: it asks the
            // control for its data, and the front end answers with a "saveMatch" custom event that
            // is handled in customEvent.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_HAND_SAVE, "btnok");
            //保存 匹配信息
            BillMatchService.openCustom(null, "saveMatch", (CustomControl) getControl("customcontrolap"), getView().getPageId());
        }
    }

    /**
     * Dispatches on the event name; names other than the three handled are logged and ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        logger.info("前端返回的数据手工匹配：{}", e.getEventArgs());
        if ("search".equals(eventName)) {//搜索

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONObject data = (JSONObject) customParams.get("data"); //匹配的信息
            // Bills are always read from the form's custom parameters, never from the event. Each
            // search starts from the full original list, so repeated searches don't narrow one
            // another.
            JSONArray unmatchedInstock = data == null ? null : data.getJSONArray("instockBill");//此条目为未匹配的入库单信息 这个信息在进入页面的时候已经保存好了 所以从这里取值
            JSONObject dataFromPage = JSON.parseObject(e.getEventArgs());
            String searchValue = dataFromPage.getString("searchValue");
            if (StringUtils.isEmpty(searchValue)) {
                //如果搜索查询框值为空 则无需搜索，按进入页面的方式查询数据
                dataFromPage.put("instockBill", unmatchedInstock);
                BillMatchService.setShowTitleInfo(dataFromPage);
                BillMatchService.openCustom(dataFromPage, "search", (CustomControl) getControl("customcontrolap"),
                        getView().getPageId());
                return;
            }
            // Returns null when there are no unmatched bills, so instockBill is then sent to the
            // control as null.
            JSONArray searchResult = filterWithLikeSearchCaseInsensitive(unmatchedInstock, searchValue);
            dataFromPage.put("instockBill", searchResult);
            BillMatchService.setShowTitleInfo(dataFromPage);
            BillMatchService.openCustom(dataFromPage, "search", (CustomControl) getControl("customcontrolap"), getView().getPageId());
        } else if ("countMatch".equals(eventName)) {//计算匹配度

            String eventArgs = e.getEventArgs();
            //前端传递过来的数据
            // 1.matchingDegree ：前端计算匹配度
            // 2.invoicesData:所有发票明细
            // 3.instockBill:所有入库单明细
            JSONObject data = JSON.parseObject(eventArgs);
            // Empty or missing arguments end the event without any reply to the control.
            if (data == null || data.isEmpty()) {
                return;
            }
            JSONArray invoicesData = data.getJSONArray("invoicesData");
            JSONArray instockData = data.getJSONArray("instockBill");
            if (invoicesData == null || invoicesData.size() == 0 || instockData == null || instockData.size() == 0) {
                // 这两个条件有一个没有满足，直接 return
                return;
            }
            //查询本次匹配的规则
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The matchRule custom parameter must be a numeric String; a missing value makes
            // Long.parseLong throw.
            String supplierId = (String) customParams.get("matchRule");
            Long supplierIdLong = Long.parseLong(supplierId);
            DynamicObject matchRule = BillMatchRuleUtil.getBillMatchRule(supplierIdLong);
            try {
                //实时计算匹配度
                BillMatchDegreeUtil.realTimeMatch(invoicesData, instockData, data, matchRule, false);
            } catch (Exception ex) {
                // On failure the message is shown for 3 seconds, and the control gets no
                // countMatch reply.
                logger.info("计算匹配度异常：{}", ex);
                this.getView().showTipNotification(ex.getMessage(), 3000);
                return;
            }
            BillMatchService.setShowTitleInfo(data);
            BillMatchService.openCustom(data, "countMatch", (CustomControl) getControl("customcontrolap"), getView().getPageId());
        } else if ("saveMatch".equals(eventName)) {//保存匹配

            String eventArgs = e.getEventArgs();
            //前端传递过来的数据
            // 1.matchingDegree ：前端计算匹配度
            // 2.invoicesData:所有发票明细
            // 3.instockBill:所有入库单明细
            JSONObject data = JSON.parseObject(eventArgs);
            if (data == null || data.isEmpty()) {
                // 如果前端数据为空 则不保存
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的入库单明细后再点击保存匹配。", "BillMatchService_44", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            // matchingDegree must be present and numeric; null or non-numeric text makes the
            // BigDecimal constructor throw before anything is returned.
            BigDecimal finalMatchDegree = new BigDecimal(data.getString("matchingDegree"));
            JSONArray invoicesData = data.getJSONArray("invoicesData");
            // Discount rows are removed, and invoices left with no items are dropped before the
            // data goes to the parent.
            invoicesData = filterDiscountType(invoicesData);//过滤不需要匹配明细
            JSONArray instockBill = data.getJSONArray("instockBill");
            Map<String, Object> invoiceAndInstockBill = new HashMap<>(4);
            invoiceAndInstockBill.put("invoicesData", invoicesData);
            invoiceAndInstockBill.put("instockBill", instockBill);
            //这里前面参数传递用于保存
            invoiceAndInstockBill.put("save", "1");
            // 添加匹配度
            invoiceAndInstockBill.put("finalMatchDegree", finalMatchDegree);
            // The parent page receives the map before the dialog closes.
            this.getView().returnDataToParent(invoiceAndInstockBill);
            this.getView().close();
        }
    }

    /**
     * 过滤折扣行，过滤掉 discountType(折扣类型) = 1的
     *
     * @param jsonArray 发票数据
     * @return 过滤后仍有明细的发票
     */
    public static JSONArray filterDiscountType(JSONArray jsonArray) {
        // New invoice objects are built instead of editing items in place, so the caller's array
        // keeps its discount rows. Example: an invoice with items of discountType "1" and "0"
        // keeps only the "0" item, and an invoice whose items are all "1" is left out.
        JSONArray result = new JSONArray();
        jsonArray.forEach(obj -> {
            JSONObject invoice = (JSONObject) obj;
            JSONArray items = invoice.getJSONArray("items");
            JSONArray filteredItems = new JSONArray();
            if (items != null) {
                items.stream()
                        .filter(itemObj -> {
                            JSONObject item = (JSONObject) itemObj;
                            String discountType = item.getString("discountType");
                            // Items with no discountType, or any value other than "1", are kept.
                            return !("1".equals(discountType));
                        })
                        .forEach(filteredItems::add);
            }
            // Invoices with a null or fully filtered items array are not added to the result.
            if (filteredItems.isEmpty()) {
                return;
            }
            JSONObject newInvoice = new JSONObject();
            // 复制原始发票的所有字段
            invoice.keySet().stream()
                    .filter(key -> !"items".equals(key))
                    .forEach(key -> newInvoice.put(key, invoice.get(key)));
            // 添加过滤后的items
            newInvoice.put("items", filteredItems);
            result.add(newInvoice);
        });
        return result;
    }


    /**
     * 过滤未关联的入库单数据
     * @param unmatchedInstock 未关联的入库单对象
     * @param searchValue      检索条件
     * @return 过滤后的记录
     */
    public static JSONArray filterWithLikeSearchCaseInsensitive(
            JSONArray unmatchedInstock,
            String searchValue) {
        // Null or empty input returns null rather than an empty array.
        if ((unmatchedInstock == null || unmatchedInstock.size() == 0))
            return null;

        // 将搜索值转换为小写（不区分大小写）
        String searchLower = searchValue.toLowerCase();

        JSONArray result = new JSONArray();

        // 遍历每个入库单
        for (int i = 0; i < unmatchedInstock.size(); i++) {
            JSONObject originalBill = unmatchedInstock.getJSONObject(i);
            JSONArray items = originalBill.getJSONArray("items");

            String instockBillNo = originalBill.getString("instockBillNo");

            // A match on the bill number keeps the whole bill with all its items. Otherwise each
            // item is tested on orderId, then on materialName, with case-insensitive substring
            // matching.
            boolean billMatched = instockBillNo != null &&
                    instockBillNo.toLowerCase().contains(searchLower);

            if (billMatched) {
                // A clone is added, so the result does not hold the same bill object as the input.
                result.add(originalBill.clone());
            } else {
                // Example: searching "ab" in bill "X1" whose items have orderId "AB-2" and
                // materialName "steel" (no orderId) gives a copy of X1 holding only the first
                // item.
                JSONArray matchedItems = new JSONArray();

                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    boolean itemMatched = false;
                    String orderId = item.getString("orderId");
                    if (orderId != null && orderId.toLowerCase().contains(searchLower)) {
                        itemMatched = true;
                    }
                    if (!itemMatched) {
                        String materialName = item.getString("materialName");
                        if (materialName != null && materialName.toLowerCase().contains(searchLower)) {
                            itemMatched = true;
                        }
                    }

                    // 如果条目匹配，则添加到结果中
                    if (itemMatched) {
                        matchedItems.add(item);
                    }
                }

                // 如果当前入库单中有匹配的条目，则创建新的入库单对象
                if (!matchedItems.isEmpty()) {
                    // Bills with no matching item are left out; a matching bill is rebuilt with
                    // its original fields and only the matched items.
                    JSONObject newBill = new JSONObject();

                    // 复制原始入库单的所有字段
                    originalBill.keySet().stream()
                            .filter(key -> !"items".equals(key))
                            .forEach(key -> newBill.put(key, originalBill.get(key)));

                    // 添加过滤后的条目数组
                    newBill.put("items", matchedItems);
                    result.add(newBill);
                }
            }
        }

        return result;
    }

}
