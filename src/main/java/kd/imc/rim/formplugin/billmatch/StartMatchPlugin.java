/*
 * Drives the page where purchase invoices are matched to inbound (stock-in) bills. Toolbar clicks
 * and custom-control events arrive here. Each is checked against permissions and the invoices'
 * match statuses, then becomes a push to the custom control, a hand-match page or a yes/no dialog.
 * Actions that need the user's consent store their payload in the page cache under a key that
 * confirmCallBack reads back: withdrawMatch, confirmMatch or cancelConfirm. After a hand-match
 * save, the refreshed data is cached as handmatchResult and is then preferred over the opening
 * pushData as the source of inbound bills. Every successful change ends by re-querying the
 * invoices in the billlist page parameter and re-rendering the control.
 */
package kd.imc.rim.formplugin.billmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.ek.BillMatchEkServiceFactory;
import kd.imc.rim.common.billmatch.ek.service.InvoiceConfirmEkService;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.OrgUtil;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票匹配入口页.
 */
public class StartMatchPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(StartMatchPlugin.class);
    private static final String CONFIRM_MATCH_RESULT = "confirm_match_result";
    private static final String CANCEL_CONFIRM_BUTTON = "cancel_confirm";
    private static final String HAND_MATCH_BUTTON = "hand_match";
    private static final String WITHDRAW_MATCH_BUTTON = "withdraw_match";
    /**
     * Match status of an invoice or line that is matched but not yet confirmed. confirmMatchResult
     * only offers invoices in this status, confirmOrCancel writes it back on cancel, and handMatch
     * refuses lines that carry it.
     */
    private static final String MATCHED = "3";
    private static final String REFRESH_BUTTON = "refresh";
    /**
     * Invoice statuses that make handMatch refuse the whole request with the notice that the match
     * result has already been pushed, if any selected invoice has one of them.
     */
    private static final List<String> INVOICE_STATUS = Arrays.asList("30", "60", "65");
    /**
     * Serves as the pushData field and as the page-cache key for the supplier id. The id is stored
     * on page creation, and handMatch reads it back to choose the match rule.
     */
    private static final String SUPPLIER_ID = "supplierId";

    /**
     * Used both as the confirm dialog's callback id and as the page-cache key that holds the JSON
     * set of serial numbers waiting to be confirmed.
     */
    private static final String CONFIRM_MATCH = "confirmMatch";
    /**
     * Has the same double role for cancel-confirm, and is also the custom-control event name that
     * starts a cancel-confirm request.
     */
    private static final String CANCEL_CONFIRM = "cancelConfirm";
    /**
     * Lets confirmCallBack route both dialogs through one transactional branch, with the callback
     * id telling them apart.
     */
    private static final List<String> CONFIRM_OR_CANCEL = Arrays.asList(CONFIRM_MATCH, CANCEL_CONFIRM);
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy[-]M[d]");

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // pushData is the payload given by whoever opened this page. Only its supplier id is kept,
        // because handMatch later reads it from the page cache and falls back to supplier 0 when
        // it is absent.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject data = (JSONObject) customParams.get("pushData");
        if (data != null) {
            getPageCache().put(SUPPLIER_ID, data.getString(SUPPLIER_ID));
        }
        BillMatchService.setShowTitleInfo(data);
        // The first render puts the control in startMatch mode with the opening payload.
        BillMatchService.openCustom(data, "startMatch", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the toolbarap toolbar is listened to, so every item key handled in itemClick has to
        // belong to that toolbar.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        InvoiceConfirmEkService ekService = BillMatchEkServiceFactory.getInvoiceConfirmEkService();

        // The extension service can veto any toolbar item before permission checks run. When it
        // returns false, the click is dropped without a message.
        if (!ekService.beforeItemClick(item, this)) {
            return;
        }

        // Each action button is gated by its own permission item before it does anything else.
        if (CONFIRM_MATCH_RESULT.equals(item)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_CONFIRM_MATCH_RESULT, item);
            confirmMatchResult();
        }
        if (CANCEL_CONFIRM_BUTTON.equals(item)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_CANCEL_CONFIRM, item);
            // Cancel confirm, hand match and withdraw only switch the control into a mode here.
            // The real work happens when the control raises the event of the same name, which
            // customEvent handles.
            BillMatchService.openCustom(null, "cancelConfirm", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
        }
        if (HAND_MATCH_BUTTON.equals(item)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_HAND, item);
            BillMatchService.openCustom(null, "manualMatch", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
        }
        if (WITHDRAW_MATCH_BUTTON.equals(item)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_START_WITHDRAW, item);
            BillMatchService.openCustom(null, "withdrawMatch", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
        }
        if (REFRESH_BUTTON.equals(item)) {
            // Refresh first sends the control a bare refresh. It then rebuilds the data from the
            // database for the billlist invoice ids and sends it again. Unlike the hand-match save
            // path, this result is not stored as handmatchResult.
            BillMatchService.openCustom(null, "refresh", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
            JSONObject refreshData = new JSONObject();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray list = (JSONArray) customParams.get("billlist");

            JSONObject  pushData = (JSONObject) customParams.get("pushData");
            refreshdata(refreshData, list, pushData);
            BillMatchService.setShowTitleInfo(refreshData);
            BillMatchService.openCustom(refreshData, "refresh", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());
        }
    }

    /**
     * 自定义控件事件.
     * 1 查看匹配结果
     * 2 手工匹配
     *
     * @param e eventNAme 事件类型
     *          eventArgs  参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        LOGGER.info("前端返回的数据：{}", eventArgs);
        // Builds the read-only view of what the selected invoice lines are matched to, then opens
        // the hand-match page with type view.
        if ("viewMatchResults".equals(eventName)) {
            //查看匹配结果
            JSONObject invoiceData = JSON.parseObject(eventArgs);
            if (invoiceData == null || invoiceData.isEmpty()) {
                return;
            }

            JSONArray invoicesData = invoiceData.getJSONArray("invoicesData");
            //查找所有已匹配的入库单
            List<JSONArray> matchedInstockInfos = new ArrayList<>(8);
            // Each invoice line may carry a matchedInStockInfo array of bill ids with their
            // matched bill lines. Lines without one are skipped, so only matched lines feed the
            // view.
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONArray invoiceItemDatas = invoicesData.getJSONObject(i).getJSONArray("items");
                //获取明细匹配结果
                for (int j = 0; j < invoiceItemDatas.size(); j++) {
                    JSONObject invoiceItemData = invoiceItemDatas.getJSONObject(j);
                    if (invoiceItemData == null) {
                        continue;
                    }
                    JSONArray matchedInStockInfo = invoiceItemData.getJSONArray("matchedInStockInfo");
                    if (matchedInStockInfo == null || matchedInStockInfo.size() == 0) {
                        continue;
                    }
                    matchedInstockInfos.add(matchedInStockInfo);
                }
            }

            JSONObject pushDataManual = new JSONObject();
            // Invoice totals are summed over the detailAmount field and rounded half-up to two
            // decimals, so 10.005 becomes 10.01.
            BillMatchDegreeUtil.InvoiceStats invoiceStats = BillMatchDegreeUtil.processInvoicesOrInstock(invoicesData, "detailAmount");
            pushDataManual.put("invoicesData", invoicesData);  //选中的发票
            pushDataManual.put("invoiceTotalAmount", invoiceStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP)); //发票合计明细实际金额
            pushDataManual.put("invoiceTotalNum", invoiceStats.totalQuantity); //发票合计数量

            // Placeholder key. It is replaced by the filtered bills below, or the page is never
            // opened at all.
            pushDataManual.put("instockBill", null);
            //实时进行入库单和入库单子项的去重处理
            JSONArray allMatchedInstockinfos = mergeMatchedInstockinfoAndDeduplicate(matchedInstockInfos);

            // When no selected line has any match, there is nothing to show and the event ends
            // without a message.
            if (allMatchedInstockinfos == null || allMatchedInstockinfos.size() == 0) {
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONObject pushData = (JSONObject) customParams.get("pushData");
            //查询出所有的入库单
            JSONArray instockArray = pushData.getJSONArray("instockBill");
            //缓存中的数据

            String handMatchResult = getPageCache().get("handmatchResult");
            if (!StringUtils.isEmpty(handMatchResult)) {
                JSONObject handMatchResultJson = JSON.parseObject(handMatchResult);
                instockArray = handMatchResultJson.getJSONArray("instockBill");
            }

            // Keeps only the matched bills and, within each bill, only the matched lines. Bills
            // that are missing from the chosen source drop out.
            JSONArray resultArray = filterInstockBills(allMatchedInstockinfos, instockArray);

            // Inbound totals use the amount field and are also rounded to two decimals.
            BillMatchDegreeUtil.InvoiceStats instockStats = BillMatchDegreeUtil.processInvoicesOrInstock(resultArray, "amount");
            // 入库单数据
            pushDataManual.put("instockTotalAmount", instockStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP)); //入库单合计数据
            pushDataManual.put("instockBill", resultArray);
            pushDataManual.put("instockTotalNum", instockStats.totalQuantity); //入库单合计数量
            pushDataManual.put("type", "view");
            BillMatchService.openHandMatchPage(pushDataManual, null, "", this);
        } else if ("manualMatch".equals(eventName)) {
            handMatch(eventArgs);
        } else if ("withdrawMatch".equals(eventName)) {
            //撤销匹配
            JSONArray invoicesData = JSON.parseObject(eventArgs).getJSONArray("invoicesData");
            // The withdraw payload must carry a non-empty invoicesData. The checks below run on
            // that array after its discount rows are removed.
            if (CollectionUtils.isEmpty(invoicesData)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票明细。", "StartMatchPlugin_3", "imc-rim-formplugin", new Object[0]));
                return;
            }
            //过滤掉折扣行
            invoicesData = HandMatchPlugin.filterDiscountType(invoicesData);
            // A single invoice already in status 7 (the status confirmOrCancel writes on confirm)
            // blocks the whole withdrawal, not just that invoice.
            if (filterConfirmedInvoices(invoicesData)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("匹配结果已确认，无法撤销匹配。", "BillMatchService_66", "imc-rim-formplugin", new Object[0]));
                return;
            }

            //过滤出免撤销匹配的发票
            if (processInvoices(invoicesData)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该匹配状态的发票无需撤销匹配。", "BillMatchService_7", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The raw event args are cached, not the filtered array. confirmCallBack therefore
            // re-parses and withdraws the selection exactly as the control sent it.
            getPageCache().put("withdrawMatch", eventArgs);
            // The user's answer comes back in confirmCallBack under the withdrawCallback id.
            BillMatchService.withdrawConfirmNotify(this, "withdrawCallback");
        } else if (CANCEL_CONFIRM.equals(eventName)) {
            cancelConfirm(eventArgs);
        }
    }

    private void cancelConfirm(String eventArgs ) {
        // Validates a cancel-confirm request in two stages: first against the client payload, then
        // against stored rows. Only then does it cache the serial numbers and ask the user.
        if (StringUtils.isEmpty(eventArgs)) {
            //请先选择发票
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票。", "BillMatchService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        JSONObject invoiceData = JSON.parseObject(eventArgs);
        JSONArray invoiceDataArray = invoiceData.getJSONArray("invoicesData");
        if (CollectionUtils.isEmpty(invoiceDataArray)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票。", "BillMatchService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        boolean allConfirmed = true;
        Set<String> toCancelConfrmSerialno = new HashSet<>(invoiceDataArray.size());
        // Stops at the first invoice that is not in status 7. The serial set is then incomplete,
        // but it is discarded because allConfirmed is false.
        for (int i = 0; i < invoiceDataArray.size(); i++) {
            JSONObject invoice = invoiceDataArray.getJSONObject(i);
            if (!"7".equals(invoice.getString("matchStatus"))) {
                allConfirmed = false;
                break;
            }
            toCancelConfrmSerialno.add(invoice.getString("serialNo"));
        }

        // The client status alone is not relied on. Stored statuses are re-read, limited to
        // invoices in this page's billlist, and every requested serial must be stored as 7. A
        // serial outside billlist is missing from the query, so containsAll fails and the request
        // is refused.
        if (allConfirmed) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray list = (JSONArray) customParams.get("billlist");
            List<Object> invoiceIds = new ArrayList<>(8);
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    invoiceIds.add((Long) list.get(i));
                }
            }
            DynamicObjectCollection storedInvoices = QueryServiceHelper.query("rim_invoice", "serial_no,match_status",
                    new QFilter[]{new QFilter("id", "in", invoiceIds),
                            new QFilter("serial_no", "in", toCancelConfrmSerialno)});
            Set<String> confirmedSerialNos = new HashSet<>(storedInvoices.size());
            for (DynamicObject storedInvoice : storedInvoices) {
                if ("7".equals(storedInvoice.getString("match_status"))) {
                    confirmedSerialNos.add(storedInvoice.getString("serial_no"));
                }
            }
            allConfirmed = confirmedSerialNos.containsAll(toCancelConfrmSerialno);
        }

        if (!allConfirmed) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选发票的匹配状态不支持撤销确认，请检查。", "BillMatchService_70", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // Cached under the same key that serves as the dialog callback id, so confirmCallBack can
        // find it.
        getPageCache().put(CANCEL_CONFIRM, SerializationUtils.toJsonString(toCancelConfrmSerialno));
        // The count is 0 because the cancel message has no count placeholder; confirmNotify uses
        // num only for confirm.
        confirmNotify(this, 0, CANCEL_CONFIRM);
    }

    /**
     * Returns true as soon as one invoice has match status 7. An empty array gives false.
     */
    private boolean filterConfirmedInvoices(JSONArray invoicesData) {
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject invoiceData = invoicesData.getJSONObject(i);
            String matchStatus = invoiceData.getString("matchStatus");

            // 存在已确认状态的发票
            if ("7".equals(matchStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens several matchedInStockInfo arrays into one. For each key from generateUniqueKey it
     * keeps the first object, in first-seen order; later objects with the same bill and the same
     * set of lines are dropped even if their other fields differ. Null arrays in the list are
     * skipped.
     */
    public static JSONArray mergeMatchedInstockinfoAndDeduplicate(List<JSONArray> arrays) {
        Map<String, JSONObject> uniqueMap = new LinkedHashMap<>();// 保持插入顺序
        for (JSONArray array : arrays) {
            if (array == null) continue;
            // 遍历数组
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String billid = obj.getString("instockBillId");
                JSONArray items = obj.getJSONArray("instockItem");

                // 生成唯一key：入库单id + 排序后的instockItem内容
                String key = generateUniqueKey(billid, items);
                // 如果key不存在，则添加到结果中
                if (!uniqueMap.containsKey(key)) {
                    uniqueMap.put(key, obj);
                }
            }
        }

        return new com.alibaba.fastjson.JSONArray(new ArrayList<>(uniqueMap.values()));
    }

    /**
     * The key is the first argument, a pipe, then the line strings sorted and comma-joined. The
     * TreeSet also drops repeated lines, so bill B with lines [i2, i1, i2] gives B|i1,i2, the same
     * key as [i1, i2]. A null id or a null line array is treated as empty.
     */
    private static String generateUniqueKey(String billNo, JSONArray items) {
        if (billNo == null) billNo = "";
        if (items == null) items = new JSONArray();

        // 对instockItem数组排序以确保顺序无关性
        Set<String> sortedItems = new TreeSet<>();
        for (int i = 0; i < items.size(); i++) {
            sortedItems.add(items.getString(i));
        }

        // 使用分隔符拼接唯一标识
        return billNo + "|" + String.join(",", sortedItems);
    }

    //过滤出不允许撤销匹配的明细
    public static boolean processInvoices(JSONArray invoices) {
        // Returns true when any line of any invoice has a status in
        // BillMatchPlugin.NOT_NEED_WITHDRAW. Invoices without an items array are passed over.
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray items = invoice.getJSONArray("items");
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String matchStatus = item.getString("matchStatus");
                    if (BillMatchPlugin.NOT_NEED_WITHDRAW.contains(matchStatus)) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Re-queries invoices and their lines by the ids in list and lets BillMatchService fill
     * refreshData with match info. It then copies the supplier name and account id from
     * commonParams. If the query yields null, refreshData stays empty and the supplier fields are
     * not set.
     */
    public static void refreshdata(JSONObject refreshData, JSONArray list, JSONObject commonParams) {
        List<Object> invoiceIds = new ArrayList<>(8);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                // Each billlist element is cast to Long, so the parameter must hold Long ids.
                invoiceIds.add((Long) list.get(i));
            }
        }

        Map<String, Object> invoiceAndItems = BillMatchService.queryInvoiceAndItems(invoiceIds);
        if (invoiceAndItems == null) {
            return;
        }
        BillMatchService.queryMatchedInvoiceInfo((DynamicObjectCollection) invoiceAndItems.get("invoice"),
                (Map) invoiceAndItems.get("invoiceItems"), refreshData);

        refreshData.put("supplierName", commonParams.getString("supplierName"));
        refreshData.put("supplierAccoutId", commonParams.getString("supplierAccoutId"));
        if (list != null) {
            // invoiceTotalNum is the number of ids passed in, not the number of invoices the query
            // found.
            refreshData.put("invoiceTotalNum", list.size());
        }

    }

    /**
     * 确认匹配结果.
     */
    private void confirmMatchResult() {
        // 页面参数中的发票id
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray list = (JSONArray) customParams.get("billlist");
        List<Object> invoiceIds = new ArrayList<>(8);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                invoiceIds.add((Long) list.get(i));
            }
        }

        // Loads the page's invoices. Only those in status 3 become candidates; all others are
        // ignored without a message.
        QFilter filter = new QFilter("id", "in", invoiceIds);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice",
                "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status," +
                        "total_amount,buyer_tax_no", new QFilter[]{filter});

        List<DynamicObject> couldConfirmInvoice = new ArrayList<>(8);
        List<String> matchedSerialNos = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            String matchStatus = invoice.getString("match_status");
            if (MATCHED.equals(matchStatus)) {
                couldConfirmInvoice.add(invoice);
                matchedSerialNos.add(invoice.getString("serial_no"));
            }
        }

        if (CollectionUtils.isEmpty(couldConfirmInvoice)) {
            //没有需要确认匹配的发票，请检查。
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要确认匹配结果的发票，请检查。", "StartMatchPlugin_5", "imc-rim-formplugin", new Object[0]));
            return;
        } else  {

            //查找所有已匹配的发票行和入库单行，入库单的校验要用
            DynamicObjectCollection invoiceItemsAndInstockItemsRelstions = QueryServiceHelper.query("rim_bill_match_relation",
                    "id,invoice_seq,match_degree,materialid,serial_no,billno,show_seq,billid",
                    new QFilter[]{new QFilter("serial_no", "in", matchedSerialNos)});

            //获取发票和入库单的对应关系
            Map<String, List<String>> billNoTouniqueidMap = invoiceItemsAndInstockItemsRelstions.stream()
                    .filter(item -> StringUtils.isNotEmpty(item.getString("billid")) && StringUtils.isNotEmpty(item.getString("materialid")))
                    .collect(Collectors.groupingBy(
                            item -> item.get("billid").toString(), // 按billid分组
                            Collectors.mapping(item -> item.get("materialid").toString(), Collectors.toList()) // 将materialid存入列表
                    ));

            //查找所有在该发票下匹配过的入库单
            List<Long> billids = invoiceItemsAndInstockItemsRelstions.stream()
                    .map(dynamicObject -> dynamicObject.getLong("billid"))
                    .filter(billid -> billid != null)
                    .collect(Collectors.toList());
            //查找所有匹配过这些入库单的发票信息
            invoiceItemsAndInstockItemsRelstions = QueryServiceHelper.query("rim_bill_match_relation",
                    "id,invoice_seq,match_degree,materialid,serial_no,billno,show_seq,billid",
                    new QFilter[]{new QFilter("billid", "in", billids)});
            //查找所有下次行和入库单行都能匹配上的发票所对应的所有发票
            Set<String> relationedSerialno = new HashSet<>(8);
            // A relation counts only when both its bill and its materialid occur among the
            // candidates' relations. If the candidates matched lines a and b of bill 100, another
            // invoice matched to 100/b joins the group, but one matched only to 100/c does not.
            for (DynamicObject invoiceItemAndInstockItemRel : invoiceItemsAndInstockItemsRelstions) {
                String billid = invoiceItemAndInstockItemRel.getString("billid");
                String materialId = invoiceItemAndInstockItemRel.getString("materialid");
                if (billNoTouniqueidMap.containsKey(billid) && billNoTouniqueidMap.get(billid).contains(materialId)) {
                    relationedSerialno.add(invoiceItemAndInstockItemRel.getString("serial_no"));
                }
            }

            // A candidate enters this set through its own relations when they carry both a bill id
            // and a materialid, so the confirm count covers the whole related group.
            QFilter serialnofilter = new QFilter("serial_no", "in", relationedSerialno);
            DynamicObjectCollection allRelatonedinvoices = QueryServiceHelper.query("rim_invoice",
                    "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status," +
                            "total_amount,buyer_tax_no", new QFilter[]{serialnofilter});

            // Confirmation is all-or-nothing. Any related invoice not in status 3 blocks it, and
            // only the first offender's invoice number is shown.
            List<DynamicObject> notMatchedList = allRelatonedinvoices.stream().filter(item -> {
                String status = item.getString("match_status");
                return !MATCHED.equals(status);
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(notMatchedList)) {
                // The serial numbers go to the page cache for confirmCallBack, and the dialog
                // reports how many there are.
                getPageCache().put(CONFIRM_MATCH, SerializationUtils.toJsonString(relationedSerialno));
                confirmNotify(this, relationedSerialno.size(),CONFIRM_MATCH);
            } else {
                DynamicObject firstNotMatched = notMatchedList.get(0);
                String invoiceNo = firstNotMatched.getString("invoice_no");
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("存在相同匹配关系的发票“%1$s”的发票状态为非“已匹配状态”，无法确认匹配结果，请检查。",
                                "StartMatchPlugin_7", "imc-rim-formplugin", new Object[0]), invoiceNo));
            }
        }

    }

    public static void confirmNotify(AbstractFormPlugin plugin, int num, String type) {
        // Shows a yes/no dialog whose callback id is type itself. That is how confirmCallBack
        // tells confirm from cancel and finds the cached serials; num appears only in the confirm
        // text.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("取消", "BillMatchService_10", "imc-rim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "BillMatchService_9", "imc-rim-formplugin", new Object[0]));
        if (CONFIRM_MATCH.equals(type)) {
            plugin.getView().showConfirm(String.format(
                    ResManager.loadKDString("本次共计确认%1$s张发票的匹配结果，确认后将无法再修改匹配结果，是否确认操作？",
                            "StartMatchPlugin_6", "imc-rim-formplugin", new Object[0]), num), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type),
                    btnNameMaps);
        } else {
            plugin.getView().showConfirm(
                    String.format(ResManager.loadKDString("撤销确认后支持修改匹配结果，请确认在ERP中已解除本次匹配结果。是否确认操作？",
                            "BillMatchService_71", "imc-rim-formplugin", new Object[0])),"", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type),
                    btnNameMaps);
        }

    }

    /**
     * 根据实际匹配的入库单筛选缓存中的入库单
     * 筛选逻辑：
     * 1. 按instockBillId分组，收集每组中实际匹配的入库单行集合
     * 2. 仅保留出现在matchedArray中的instockBillId
     * 3. 在保留的分组中，仅保留实际匹配的入库单行对应的数据
     *
     * @param matchedArray 实际匹配的入库项（过滤缓存的依据）
     * @param instockArray 缓存的原始入库项（待筛选的数据源）
     * @return 筛选后的入库项数组
     */
    public static JSONArray filterInstockBills(JSONArray matchedArray,
                                               JSONArray instockArray) {
        // No matches gives an empty result before instockArray is touched.
        if (matchedArray == null || matchedArray.isEmpty()) {
            return new JSONArray();
        }
        // 按instockBillId分组，收集每组中实际匹配的入库单行集合
        Map<String, Set<String>> requirementMap = new HashMap<>(8);
        for (int i = 0; i < matchedArray.size(); i++) {
            JSONObject matchInfo = matchedArray.getJSONObject(i);
            String billid = matchInfo.getString("instockBillId");
            JSONArray items = matchInfo.getJSONArray("instockItem");

            Set<String> requiredItems = new HashSet<>(8);
            for (int j = 0; j < items.size(); j++) {
                requiredItems.add(items.getString(j)); // 直接使用字符串值
            }
            // Merging by bill id means two match entries for the same bill, such as lines {x} and
            // {y}, combine into {x, y}.
            requirementMap.computeIfAbsent(billid, k -> new HashSet<>(8)).addAll(requiredItems);
        }

        // 构建缓存入库单的映射
        Map<String, JSONObject> instockBillMap = new HashMap<>(8);
        // If two cached bills share an id, the later one wins.
        for (int i = 0; i < instockArray.size(); i++) {
            JSONObject bill = instockArray.getJSONObject(i);
            String billid = bill.getString("instockBillId");
            instockBillMap.put(billid, bill);
        }

        // 生成结果：仅保留匹配的instockBillId和对应的入库单行
        JSONArray resultArray = new JSONArray();
        // Output order follows HashMap iteration over bill ids, not the order of the cache.
        requirementMap.forEach((billid, requiredItems) -> {
            JSONObject originalBill = instockBillMap.get(billid);
            if (originalBill == null) {
                return; // 缓存中无此入库单，跳过
            }

            // 复制并筛选入库单项
            JSONObject newBill = new JSONObject(originalBill);
            JSONArray originalItems = originalBill.getJSONArray("items");
            // Lines are matched on itemId against the required set. A bill whose cached lines
            // match none of them is still kept, with an empty items array.
            JSONArray filteredItems = filterItems(originalItems, requiredItems);
            newBill.put("items", filteredItems);
            resultArray.add(newBill);
        });

        return resultArray;
    }

    /**
     * 筛选指定itemId对应的项
     *
     * @param items            原始项数组
     * @param requiredColumns 需要保留的itemId集合
     * @return 筛选后的项数组
     */
    private static JSONArray filterItems(JSONArray items, Set<String> requiredColumns) {
        // Returns a new array holding only the lines whose itemId is in requiredColumns. A null or
        // empty input gives an empty array.
        if (items == null || items.isEmpty()) {
            return new JSONArray();
        }
        JSONArray filteredItems = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String column = item.getString("itemId");
            if (requiredColumns.contains(column)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    private void handMatch(String selectedInvoicesData) {
        // Checks the selected invoices, then gathers the supplier's unmatched inbound bills for
        // the buyer's organisations and opens the hand-match page in match mode.
        JSONObject dataObject = JSON.parseObject(selectedInvoicesData);
        JSONArray invoicesData = dataObject.getJSONArray("invoicesData");
        if (CollectionUtils.isEmpty(invoicesData)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票明细。", "StartMatchPlugin_3", "imc-rim-formplugin", new Object[0]));
            return;
        }
        //首先要判断发票的状态，如果发票的状态已经是推送成功，发票就无法手工匹配，如果发票的状态不是推送成功
        //判断发票的行状态，如果发票行的状态是已匹配，那么就不支持手工匹配，应该先撤销掉已匹配的状态，

        List<String> validInvoices = new ArrayList<>(8);
        List<String> validItems = new ArrayList<>(8);
        String confirmedInvoice = null;
        boolean confirmed = false;
        // Scans invoices in order and stops at the first confirmed one. Later invoices go
        // unchecked, which does not change the outcome because the confirmed error is reported
        // first.
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject invoice = invoicesData.getJSONObject(i);
            String invoiceStatus = invoice.getString("invoiceStatus");
            boolean isInvoiceValid = INVOICE_STATUS.contains(invoiceStatus);
            confirmed = "7".equals(invoice.getString("matchStatus"));
            if (confirmed) {
                confirmedInvoice = invoice.getString("invoiceNo");
                break;
            }

            JSONArray items = invoice.getJSONArray("items");
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                String itemStatus = item.getString("matchStatus");
                if (MATCHED.equals(itemStatus)) {
                    // The serialNo-column strings only feed the emptiness check below.
                    validItems.add(invoice.getString("serialNo") + "-" + item.getString("column"));
                }
            }
            if (isInvoiceValid) {
                validInvoices.add(invoice.getString("serialNo"));

            }
        }

        // Errors have a fixed priority: confirmed first, then a pushed invoice status, then
        // already matched lines.
        if (confirmed) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("所选发票%1$s已确认，不能再手工匹配。", "StartMatchPlugin_10", "imc-rim-formplugin", new Object[0]), confirmedInvoice));
            return;
        }

        if (!CollectionUtils.isEmpty(validInvoices)) {
            //发票匹配结果已推送，不支持手工匹配。
            this.getView().showTipNotification(
                    ResManager.loadKDString("发票匹配结果已推送，不支持手工匹配。", "StartMatchPlugin_1", "imc-rim-formplugin", new Object[0]));
            return;
        }

        if (!CollectionUtils.isEmpty(validItems)) {
            //所选发票行已匹配，请先撤销匹配。
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选发票行已匹配，请先撤销匹配。", "StartMatchPlugin_2", "imc-rim-formplugin", new Object[0]));
            return;
        }

        //传给手工匹配界面的数据，包含发票，入库单
        JSONObject pushDataHandMatch = new JSONObject();
        pushDataHandMatch.put("invoicesData", invoicesData);
        // The supplier id comes from page creation. When it is absent, 0 is used, and whatever is
        // cached must parse as a long.
        String supplierId = getPageCache().get(SUPPLIER_ID);
        if (StringUtils.isEmpty(supplierId)) {
            supplierId = "0";
        }
        Long supplierIdLong = Long.parseLong(supplierId);

        // The supplier's match rule decides both which inbound bills are offered and the date
        // range sent along for later filtering.
        DynamicObject matchRule = BillMatchRuleUtil.getBillMatchRule(supplierIdLong);
        LOGGER.info("matchRule编码:{},supplierId:{}", matchRule.get("number"), supplierIdLong);


        //根据规则查找入库单
        List<BillDTO> willMatchInstockList = BillMatchRuleUtil.getUnmatchedInStockBill(matchRule, supplierIdLong, true);

        //下次手工匹配时通过单据日期过滤入库单时用
        String unmatchedInstocksDateRange = BillMatchService.getInstockDate(matchRule);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        //获取到普通发票上的购买方税号
        String buyerTaxNo = (String) customParams.get("buyerTaxNo");
        // The buyer tax number from the page parameters selects the organisations whose bills may
        // be offered. If none are found, the request stops and the notice names the tax number.
        List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(buyerTaxNo);

        if (CollectionUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("未在发票云基础资料里找到对应购方税号%1$s对应的组织。", "StartMatchPlugin_11", "imc-rim-formplugin", new Object[0]), buyerTaxNo));
            return;
        }

        if (!CollectionUtils.isEmpty(willMatchInstockList)) {
            //过滤掉空的item并且过滤掉非当前组织下的入库单
            willMatchInstockList = willMatchInstockList.stream().filter(t -> t != null).filter(t -> orgIds.contains(t.getOrgId())).collect(Collectors.toList());
        }

        List<JSONObject> willMatchInstocks = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(willMatchInstockList)) {
            // Rows arrive one per bill line. Grouping by bill id turns them into one bill object
            // that holds its lines.
            Map<String, List<BillDTO>> groupedBills = willMatchInstockList.stream().collect(Collectors.groupingBy(t -> t.getBillId().toString()));

            for (Map.Entry<String, List<BillDTO>> entry : groupedBills.entrySet()) {
                String billid = entry.getKey();
                JSONObject willMatchInstockData = new JSONObject();
                willMatchInstockData.put("instockBillId", billid);
                List<BillDTO> instockItems = entry.getValue();
                if (CollectionUtils.isEmpty(instockItems)) {
                    continue;
                }
                // The bill number is taken from the first line of the group.
                willMatchInstockData.put("instockBillNo", instockItems.get(0).getBillno());
                List<JSONObject> instockItemList = new ArrayList<>(8);
                for (BillDTO instockItem : instockItems) {
                    if (instockItem == null) {
                        continue;
                    }
                    JSONObject instockItemData = new JSONObject();
                    // instockDate is overwritten for every line, so the last line's date stands
                    // for the whole bill.
                    willMatchInstockData.put("instockDate", DateUtils.format(instockItem.getIssueDate()));
                    instockItemData.put("column", instockItem.getMaterialSeq());
                    instockItemData.put("itemId", instockItem.getUniqueId());
                    instockItemData.put("orderId", instockItem.getOrderno());
                    instockItemData.put("orderLine", instockItem.getOrderSeq());
                    instockItemData.put("materialId", instockItem.getGoodsCode());
                    instockItemData.put("materialName", instockItem.getProductName());
                    instockItemData.put("num", instockItem.getQuantity());
                    instockItemData.put("unit", instockItem.getUnit());
                    instockItemData.put("unitPrice", instockItem.getUnitPrice());
                    // Amounts are rounded half-up to two decimals, as the view totals are.
                    instockItemData.put("amount", instockItem.getAmount().setScale(2, RoundingMode.HALF_UP));
                    instockItemList.add(instockItemData);
                }
                willMatchInstockData.put("items", instockItemList);
                willMatchInstocks.add(willMatchInstockData);
            }

        }

        // Bills are ordered newest first; see sortByInstockDate.
        sortByInstockDate(willMatchInstocks);
        pushDataHandMatch.put("instockBill", willMatchInstocks);

        //获取未匹配入库单的查询区间
        pushDataHandMatch.put("unmatchedInstocksDateRange", unmatchedInstocksDateRange);
        pushDataHandMatch.put("type", "match");

        JSONArray list = (JSONArray) customParams.get("billlist");
        JSONObject commonParam = (JSONObject) customParams.get("pushData");
        // The page's own pushData object is reused and gets the billlist added, so the hand-match
        // page receives the invoice ids. The change is visible to later reads of customParams.
        if (commonParam == null) {
            commonParam = new JSONObject();
        }
        commonParam.put("billlist", list);
        LOGGER.info("手工匹配返回给前端的数据：{}", pushDataHandMatch);
        BillMatchService.openHandMatchPage(pushDataHandMatch, commonParam, supplierId, this);

    }

    /**
     * Sorts in place by instockDate, newest first, with missing dates placed last. Lists of zero
     * or one element are left as they are.
     */
    public void sortByInstockDate(List<JSONObject> list) {

        if (list == null || list.size() <= 1) {
            return;
        }

        // 使用Collections.sort进行排序
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // 获取instockDate字段值并转换为字符串
                String dateStr1 = o1.getString("instockDate");
                String dateStr2 = o2.getString("instockDate");

                // 处理空值情况
                if (dateStr1 == null && dateStr2 == null) return 0;
                if (dateStr1 == null) return 1; // null排在后面
                if (dateStr2 == null) return -1;

                // If either string fails every pattern, the pair is compared as plain strings,
                // still in descending order.
                try {
                    // 解析日期字符串（支持多种格式）
                    LocalDate date1 = parseDate(dateStr1);
                    LocalDate date2 = parseDate(dateStr2);

                    // 降序比较（date2与date1比较）
                    return date2.compareTo(date1);
                } catch (Exception e) {
                    // 如果日期解析失败，按字符串降序比较
                    return dateStr2.compareTo(dateStr1);
                }
            }

            // 解析日期字符串的辅助方法
            private LocalDate parseDate(String dateStr) {
                // 依次尝试以下格式
                String[] formats = {"yyyy-MM-dd", "yyyy-M-d", "yyyy/MM/dd", "yyyy/M/d"};
                // Patterns are tried in order. A strict two-digit pattern rejects a single-digit
                // month or day, so the looser pattern after it picks that value up.
                for (String format : formats) {
                    try {
                        return LocalDate.parse(dateStr, DateTimeFormatter.ofPattern(format));
                    } catch (Exception e) {
                        // 尝试下一个格式
                    }
                }
                // Thrown only into compare, which catches it and falls back to string order.
                throw new IllegalArgumentException("Unsupported date format: " + dateStr);
            }
        });
    }

    /**
     * Collects the matched bills of the given lines exactly as the view path does, and narrows the
     * source bills to those lines. Both are passed to saveMatch with flag 2, while a hand-match
     * save uses 1.
     */
    public void withDrawMatch(JSONArray invoicesData, JSONArray instockArray) {
        //查找所有已匹配的入库单
        List<JSONArray> matchedInstockInfos = new ArrayList<>(8);
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONArray invoiceItemDatas = invoicesData.getJSONObject(i).getJSONArray("items");
            //获取明细匹配结果
            for (int j = 0; j < invoiceItemDatas.size(); j++) {
                JSONObject invoiceItemData = invoiceItemDatas.getJSONObject(j);
                if (invoiceItemData == null) {
                    continue;
                }
                JSONArray matchedInStockInfo = invoiceItemData.getJSONArray("matchedInStockInfo");
                if (matchedInStockInfo == null || matchedInStockInfo.size() == 0) {
                    continue;
                }
                matchedInstockInfos.add(matchedInStockInfo);
            }
        }

        //实时进行入库单和入库单子项的去重处理
        JSONArray allMatchedInstockinfos = mergeMatchedInstockinfoAndDeduplicate(matchedInstockInfos);

        JSONArray resultArray = filterInstockBills(allMatchedInstockinfos, instockArray);
        BillMatchService.saveMatch(invoicesData, resultArray, "2", null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Returns with no data are ignored, and only the hand-match page's handMatchCallBack
        // action is handled.
        if (returnData == null) {
            return;
        }
        if ("handMatchCallBack".equals(event.getActionId())) {

            // Only an explicit save flag of 1 from the hand-match page writes anything; closing it
            // any other way changes nothing.
            if ("1".equals(returnData.get("save"))) {
                try {

                    JSONArray invoicesData = (JSONArray) returnData.get("invoicesData");
                    JSONArray instockBill = (JSONArray) returnData.get("instockBill");
                    // Values are cast to the types expected from the hand-match page. A mismatch
                    // throws inside the try and is shown as a notice, the same as a save failure.
                    BigDecimal finalMatchDegree = (BigDecimal) returnData.get("finalMatchDegree");

                    BillMatchService.saveMatch(invoicesData, instockBill, "1", finalMatchDegree);
                } catch (Exception exception) {
                    LOGGER.info("保存匹配异常：{}", exception);
                    this.getView().showTipNotification(exception.getMessage(), 3000);
                    // After a failure, the success message, the refresh and the cache update are
                    // all skipped.
                    return;
                }
                //保存成功。
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "BillMatchService_43", "imc-rim-formplugin", new Object[0]));

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                JSONObject pushData = (JSONObject) customParams.get("pushData");
                JSONObject refreshData = new JSONObject();
                JSONArray list = (JSONArray) customParams.get("billlist");
                refreshdata(refreshData, list, pushData);
                // The refreshed data is cached as handmatchResult, so later view and withdraw
                // requests use bills that reflect this save instead of the opening pushData.
                getPageCache().put("handmatchResult", JSONObject.toJSONString(refreshData));
                BillMatchService.setShowTitleInfo(refreshData);
                BillMatchService.openCustom(refreshData, "refresh", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());

            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The withdraw path runs only on Yes, using the payload that customEvent cached.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "withdrawCallback".equals(callBackId)) {
            JSONObject pushData = (JSONObject) customParams.get("pushData");
            String invoicesDataCache = getPageCache().get("withdrawMatch");
            JSONArray invoicesData = JSON.parseObject(invoicesDataCache).getJSONArray("invoicesData");

            // Picks the bill source the same way as the view path: the cached hand-match result
            // wins over pushData.
            JSONArray instockArray = pushData.getJSONArray("instockBill");
            String handMatchResult = getPageCache().get("handmatchResult");
            if (!StringUtils.isEmpty(handMatchResult)) {
                LOGGER.info("手工匹配缓存匹配结果{}", handMatchResult);
                JSONObject handMatchResultJson = JSON.parseObject(handMatchResult);
                instockArray = handMatchResultJson.getJSONArray("instockBill");

            }
            // A failure shows the message and skips the refresh. The cached withdrawMatch payload
            // stays in place until the next request overwrites it.
            try {
                withDrawMatch(invoicesData, instockArray);
            } catch (Exception exception) {
                LOGGER.info("撤销匹配失败", exception);
                this.getView().showTipNotification(exception.getMessage(), 3000);
                return;
            }
            //撤销成功！
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("撤销成功！", "BillMatchService_41", "imc-rim-formplugin", new Object[0]), 3000);
            finalRefresh(customParams);
        }

        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && CONFIRM_OR_CANCEL.contains(callBackId)) {
            String toconfirmMatchInvoice = getPageCache().get(callBackId);
            // The cache entry is removed before any work starts. The same set can therefore not be
            // applied twice, and after a failure the user has to start again.
            getPageCache().remove(callBackId);
            if (!StringUtils.isEmpty(toconfirmMatchInvoice)) {
                // Invoice updates, line updates and the refresh run in one transaction. Any
                // exception marks it for rollback, so both saves are undone together.
                try(TXHandle h = TX.required()){
                    try {
                        confirmOrCancel(toconfirmMatchInvoice, customParams, callBackId);
                        if (CONFIRM_MATCH.equals(callBackId)) {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("确认匹配成功!", "StartMatchPlugin_9", "imc-rim-formplugin", new Object[0]), 3000);
                        } else {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("撤销确认成功!", "StartMatchPlugin_90", "imc-rim-formplugin", new Object[0]), 3000);
                        }
                    } catch (Exception e) {
                        h.markRollback();
                        LOGGER.info("确认匹配失败", e);
                        if (CONFIRM_MATCH.equals(callBackId)) {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("确认匹配失败。", "StartMatchPlugin_8", "imc-rim-formplugin", new Object[0]), 3000);
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("撤销确认失败。", "StartMatchPlugin_80", "imc-rim-formplugin", new Object[0]), 3000);
                        }
                    }
                }
            }
        }

    }

    private void confirmOrCancel(String data, Map<String, Object> customParams, String type) {
        // Deserialises the cached serial set, loads each invoice with its sub-record, sets the
        // invoice and line statuses for the given type, and saves both batches.
        Set<String> toconfirmMatchInvoiceSerialNo = SerializationUtils.fromJsonString(data, Set.class);
        Map<String, Object> invoiceAndInvoicesub = BillMatchService.loadInvoiceAndSub(toconfirmMatchInvoiceSerialNo);
        // Finding nothing throws a message exception, which the caller catches and turns into a
        // rollback.
        if (invoiceAndInvoicesub == null) {
            throw new MsgException(String.format(
                    ResManager.loadKDString("未从库里查到对应的发票信息。", "BillMatchService_72", "imc-rim-formplugin", new Object[0])));
        }
        Map<String, DynamicObject> invoiceSubs = (Map<String, DynamicObject>) invoiceAndInvoicesub.get("invoiceSubs");
        DynamicObject[] invoices = (DynamicObject[]) invoiceAndInvoicesub.get("invoice");
        List<DynamicObject> toSaveInvoices = new ArrayList<>(toconfirmMatchInvoiceSerialNo.size());
        List<DynamicObject> toSaveInvoiceSubs = new ArrayList<>(toconfirmMatchInvoiceSerialNo.size());
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            DynamicObject invoiceSub = invoiceSubs.get(serialNo);
            DynamicObjectCollection items = invoiceSub.getDynamicObjectCollection("items");
            // Maps each line seq to its show seq and discount marker. Lines marked 1 keep their
            // line status on both confirm and cancel.
            Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(items);
            //更改发票发票状态，
            if (CONFIRM_MATCH.equals(type)) {
                // Confirm writes 7 and any other type writes 3 back, so cancel returns invoices to
                // the matched state.
                invoice.set("match_status", "7");
            } else {
                invoice.set("match_status", "3");
            }

            //更改发票行状态
            for (DynamicObject item : items) {
                String seq = item.getString("seq");
                Pair<Integer, String> showSeqAndDiscount = showSeq.get(Integer.parseInt(seq));
                String discountType = showSeqAndDiscount.getRight();
                if (!"1".equals(discountType) && CONFIRM_MATCH.equals(type)) {
                    item.set("line_match_status", "7");
                }
                if (!"1".equals(discountType) && CANCEL_CONFIRM.equals(type)) {
                    item.set("line_match_status", "3");
                }
            }
            toSaveInvoices.add(invoice);
            toSaveInvoiceSubs.add(invoiceSub);
        }
        // Invoices are saved before subs, and both saves sit inside the caller's transaction.
        SaveServiceHelper.update(toSaveInvoices.toArray(new DynamicObject[toSaveInvoices.size()]));
        SaveServiceHelper.update(toSaveInvoiceSubs.toArray(new DynamicObject[toSaveInvoiceSubs.size()]));

        //查询最新的数据反显界面
        finalRefresh(customParams);
    }

    private void finalRefresh(Map<String, Object> customParams) {
        // Performs the same rebuild as the refresh button. Null or empty page parameters mean
        // there is nothing to reload, so it returns.
        if (customParams == null || customParams.isEmpty()){
            return;
        }
        JSONObject pushData = (JSONObject) customParams.get("pushData");
        JSONObject refreshData = new JSONObject();
        JSONArray list = (JSONArray) customParams.get("billlist");
        refreshdata(refreshData, list, pushData);
        BillMatchService.setShowTitleInfo(refreshData);
        BillMatchService.openCustom(refreshData, "refresh", (CustomControl) this.getControl("customcontrolap"), getView().getPageId());

    }
}
