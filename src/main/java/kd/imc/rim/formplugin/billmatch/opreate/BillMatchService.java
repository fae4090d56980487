/*
 * Matches invoices against instock bills for a list page. It checks the selected invoices, builds
 * JSON payloads of invoice and instock lines with their match relations and degrees, and saves or
 * withdraws match relations. The reading paths start at operate, which opens either the
 * start-match form (through countItemSizeAndSalerName and openStartMatchForm) or the result dialog
 * (through checkMatchRelation); both feed queryMatchedInvoiceInfo, which builds the invoice side
 * with makeUpInvoiceData and the instock side with queryMatchedInstockInfo. Writing goes through
 * saveMatch, which locks the invoices and bills involved, opens a transaction and hands over to
 * saveMatchRelation; that method updates line and header match statuses and creates relation rows
 * on save, while deleteMatchRelation removes them on withdraw. Composite keys joined with SPLIT
 * tie relation rows to invoice lines (serial number and line seq) and to instock lines (bill id
 * and unique id).
 */
package kd.imc.rim.formplugin.billmatch.opreate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.DateRangeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.billmatch.BillMatchPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Instance methods work through the list plugin given to the constructor, reading its selected
 * rows, page cache and view; the static methods take everything they need as arguments.
 */
public class BillMatchService {

    private static Log logger = LogFactory.getLog(BillMatchService.class);


    /**
     * Host list plugin: its control billlistap supplies the selected invoice ids, and its view
     * shows tips and opens forms.
     */
    protected AbstractListPlugin plugin;

    // --------------------------- 常量 ---------------------------
    public static final String INVOICE = "1";

    /**
     * Type selectors for getLockKey: INSTOCK picks the bill number and system key, and any other
     * value, such as INVOICE, picks the serial and invoice number key.
     */
    public static final String INSTOCK = "2";

    /**
     * Match status values written to match_status on invoices and instock bills and to
     * line_match_status on their lines; MATCHED is the only value that the status counts in this
     * class treat as matched.
     */
    public static final String MATCHED = "3";

    /**
     * This status, WITHDRAWMATCHED and a status of "5" all stop checkMatchRelation from opening
     * the view.
     */
    public static final String UNMATCHED = "1";

    public static final String WITHDRAWMATCHED = "4";

    /**
     * Separator for composite keys such as serial number plus line seq. Keys are cut again with
     * String.split, which reads the separator as a regular expression; its characters carry no
     * regex meaning, so it matches literally, and no key part may contain it.
     */
    public final static String SPLIT = "●◆■";

    /**
     * Operation selectors: callers should pass exactly SAVE or WITHDRAW, because saveMatch tests
     * SAVE in one branch and WITHDRAW in others.
     */
    public static final String SAVE = "1"; // 保存

    public final static List<String> EXPENSE_STATUS = Arrays.asList("30", "60", "65");

    public static final String WITHDRAW = "2"; // 撤销

    /**
     * Ends with a comma so that INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD forms one select list
     * for loading instock bills together with their items.
     */
    public static final String INSTOCK_FIELD =
            "id,billno,match_status,issue_date,system,";

    /**
     * Relation columns read by the maps built in this class: serial_no and invoice_seq locate the
     * invoice line, billid and materialid locate the instock line (materialid holds that line's
     * uniqueid), and show_seq holds the displayed invoice line number.
     */
    public static final String MATCHED_RELATION_FIELD = "id,invoice_seq,match_degree,materialid,serial_no,"
            + "billno,show_seq,billid";

    /**
     * Invoice header columns: buyer_tax_no and saler_name feed the start-match checks, and
     * serial_no is the key to sub tables and relations.
     */
    public static final String INVOICE_FIELD =
            "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,"
                    + "expense_status,total_amount,buyer_tax_no";


    /**
     * Item columns reached through the items entry; uniqueid identifies an instock line in
     * relations, and line_match_status is the field saveMatchStatusInstock changes.
     */
    public static final String INSTOCK_ITEM_SELECT_FIELD = "items.material_name, items.uniqueid, items.orderno, "
            + "items.order_seq, items.material_no, items.num, items.unit_text, items.unit_price, items.amount,"
            + "items.line_match_status, items.material_seq";

    /**
     * Used by convertDate; a DateTimeFormatter is immutable, so this one static instance serves
     * all calls.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public BillMatchService(AbstractListPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on a button key: start_match runs the permission check for starting a match
     * before startMatch, and check_match_relation opens the result view; any other key does
     * nothing.
     */
    public void operate(String button) {
        switch (button) {
            // 开始匹配
            case "start_match":
                PermissionUtils.checkPermission(plugin, RimPermItemEnum.RIM_BILL_MATCH_START, button);
                startMatch();
                break;
            case "check_match_relation":
                checkMatchRelation();
                break;
            default:
                break;
        }
    }

    /**
     * 查看匹配结果
     */
    private void checkMatchRelation() {
        // Problems with the selection are reported as a tip followed by an early return, not as an
        // exception; exactly one invoice must be selected.
        BillList billlist = this.plugin.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票。",
                    "BillMatchService_0",
                    "imc-rim-formplugin"));
            return;
        }
        //只能选择一张发票
        if (list.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择一张发票。",
                    "BillMatchService_3",
                    "imc-rim-formplugin"));
            return;
        }
        //未匹配的发票不能查看
        QFilter filter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice", INVOICE_FIELD, new QFilter[]{filter});
        // The query used the single selected id, so the first row is that invoice.
        DynamicObject mainInvoice = collect.get(0);
        String matchStatus = mainInvoice.getString("match_status");
        if (UNMATCHED.equals(matchStatus)
                || WITHDRAWMATCHED.equals(matchStatus)
                || "5".equals(matchStatus)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票未匹配，无法查看匹配关系。",
                    "BillMatchService_4",
                    "imc-rim-formplugin"));
            return;
        }

        // The sub table is looked up by tenant, invoice number and, for non-electric types,
        // invoice code; a missing sub table or one with no lines ends the action without a tip.
        Long invoiceType = mainInvoice.getLong("invoice_type");
        DynamicObject invoiceSubTable = getInvoiceSubTable(mainInvoice, invoiceType);
        if (invoiceSubTable == null) {
            return;
        }
        DynamicObjectCollection items = (DynamicObjectCollection) invoiceSubTable.get("items");

        if (items == null || items.isEmpty()) {
            //单据不含行号
            return;
        }
        //单发票对应的行号信息
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        invoiceItems.put(mainInvoice.getString("serial_no"), items);
        JSONObject pushData = new JSONObject();
        // Fills pushData with the invoicesData and instockBill arrays that the two totals below
        // are computed from.
        queryMatchedInvoiceInfo(collect, invoiceItems, pushData);
        JSONArray invoicesData = pushData.getJSONArray("invoicesData");
        //计算消息头的金额行号
        BillMatchDegreeUtil.InvoiceStats invoiceStats =
                BillMatchDegreeUtil.processInvoicesOrInstock(invoicesData, "detailAmount");
        // Totals are rounded half up to two decimals, so 10.005 is shown as 10.01.
        pushData.put("invoiceTotalAmount", invoiceStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP));
        pushData.put("invoiceTotalNum", invoiceStats.totalQuantity);
        JSONArray instockBill = pushData.getJSONArray("instockBill");
        //计算金额合计
        BillMatchDegreeUtil.InvoiceStats instockStats =
                BillMatchDegreeUtil.processInvoicesOrInstock(instockBill, "amount");
        pushData.put("instockTotalAmount", instockStats.totalDetailAmount.setScale(2, RoundingMode.HALF_UP));
        pushData.put("instockTotalNum", instockStats.totalQuantity);
        // The type view makes openHandMatchPage title the dialog as a result view rather than
        // manual matching; no common parameters and an empty match rule are passed.
        pushData.put("type", "view");
        openHandMatchPage(pushData, null, "", this.plugin);
    }

    /**
     * 启动匹配
     */
    // 启动匹配业务
    private void startMatch() {
        // 列表勾选的数据
        BillList billlist = this.plugin.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票。",
                    "BillMatchService_0",
                    "imc-rim-formplugin"));
            return;
        }
        logger.info("开始匹配的发票数量：" + list.size());

        // Returns null after showing a tip when a check fails; otherwise the map carries the
        // queried invoices, their lines and the shared seller and buyer.
        JSONObject param = countItemSizeAndSalerName(list.getPrimaryKeyValues());
        if (null == param) {
            return;
        }
        // The raw selected keys are passed on, so the start form gets the whole selection,
        // including invoices that had no detail lines.
        param.put("billlist", list.getPrimaryKeyValues());
        openStartMatchForm(param);
    }

    /**
     * Checks a multi-invoice selection and collects what the start form needs. The checks run in
     * this order: rows found, no invoice with status "2", at most one distinct buyer tax number,
     * at most one distinct seller name, then sub tables; the first failure shows its tip and
     * returns null. Blank names and tax numbers are dropped before counting, so one named seller
     * plus invoices with no seller still passes.
     */
    private JSONObject countItemSizeAndSalerName(Object[] pkList) {
        //检查选中发票的合法性
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice", INVOICE_FIELD, new QFilter[]{filter});
        if (collect == null || collect.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票。",
                    "BillMatchService_0",
                    "imc-rim-formplugin"));
            return null;
        }
        for (DynamicObject mainInvoice : collect) {
            String matchStatus = mainInvoice.getString("match_status");
            // A single invoice with status "2" stops the whole selection.
            if ("2".equals(matchStatus)) {
                plugin.getView().showTipNotification(
                        String.format(ResManager.loadKDString("发票%1$s的匹配状态为匹配中，不能操作开始匹配。",
                                "BillMatchService_67",
                                "imc-rim-formplugin"),
                                mainInvoice.getString("invoice_no")));
                return null;
            }
        }
        Set<String> salerNames = collect.stream()
                .map(dynamicObject -> dynamicObject.getString("saler_name"))
                .filter(salerName -> salerName != null && !salerName.isEmpty()) // 去除空字符串
                .collect(Collectors.toSet());
        Set<String> buyerTaxNos = collect.stream()
                .map(dynamicObject -> dynamicObject.getString("buyer_tax_no"))
                .filter(salerName -> salerName != null && !salerName.isEmpty()) // 去除空字符串
                .collect(Collectors.toSet());
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        if (buyerTaxNos.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票的购方不一致，无法批量操作。",
                    "BillMatchService_69",
                    "imc-rim-formplugin"));
            return null;
        }
        if (salerNames.size() > 1) { // 判断销方是否一致
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择同一销方的发票。",
                    "BillMatchService_2",
                    "imc-rim-formplugin"));
            return null;
        }

        //未查询到子表时不能操作
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collect);
        if (detailMap == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票未查询到对应的子表。",
                    "BillMatchService_68",
                    "imc-rim-formplugin"));
            return null;
        }
        JSONObject param = new JSONObject();
        int itemSize = 0;
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            DynamicObject invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));

            // Invoices without a loaded sub table or without lines stay in invoices but get no
            // invoiceItems entry; makeUpInvoiceData later leaves them out of the display data.
            if (invoiceSubTable == null) {
                continue;
            }
            DynamicObjectCollection items = (DynamicObjectCollection) invoiceSubTable.get("items");
            if (items == null || items.isEmpty()) {
                continue;
            }
            //多张发票累计行明细超过2000，不让这么多发票一起操作
            if (collect.size() > 1) {
                itemSize += items.size();
                if (itemSize > 2000) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("所选发票超过2000行明细，为保证操作体验，请减少选择发票数量后重试。",
                            "BillMatchService_1",
                            "imc-rim-formplugin"));
                    return null;
                }
            }
            //单发票对应的行号信息
            invoiceItems.put(mainInvoice.getString("serial_no"), items);
        }

        // invoices keeps the full query result; invoiceItems holds only the invoices that have
        // lines.
        param.put("invoices", collect);
        param.put("invoiceItems", invoiceItems);
        // Without a non-empty seller name or buyer tax number the value is null.
        param.put("supplierName", salerNames.isEmpty() ? null : salerNames.iterator().next());
        param.put("buyerTaxNo", buyerTaxNos.isEmpty() ? null : buyerTaxNos.iterator().next());
        return param;
    }


    /**
     * 按发票类型分组批量加载发票子表，以流水号为键返回
     */
    public static Map<String, DynamicObject> getAllInvoiceSubTable(List<DynamicObject> collect) {
        // Returns null only for null or empty input; otherwise the map lacks any serial number
        // whose sub table was not loaded, so callers test each lookup for null.
        if (collect == null || collect.isEmpty()) {
            return null;
        }
        // Serial numbers are grouped by the sub table entity that InputInvoiceTypeEnum gives for
        // the invoice type, so each entity is read once; three invoices of two types cause two
        // loads.
        Map<String, List<String>> typeMap = new HashMap<>(8);
        for (DynamicObject mainInvoice : collect) {
            String serailNo = mainInvoice.getString("serial_no");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("invoice_type"));
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
        }
        Map<String, DynamicObject> detailMap = new HashMap<>(collect.size());
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            String entityId = entry.getKey();
            List<String> serialNoList = entry.getValue();
            // A null result for one entity skips that group, and its serial numbers are then
            // absent from the map.
            DynamicObject[] invoiceObjects = InvoiceQueryService.loadBySerialNo(entityId, " ", serialNoList);
            if (invoiceObjects == null) {
                continue;
            }
            for (DynamicObject obj : invoiceObjects) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }
        // Keyed by the serial_no of each loaded row, so two invoices sharing a serial number
        // resolve to one sub table.
        return detailMap;
    }

    /**
     * Finds one invoice's sub table by tenant number and invoice number, adding the trimmed
     * invoice code except for the two electric types, whose lookup ignores the code. Only the id
     * is queried first; the full object is then loaded by that id.
     */
    public static DynamicObject getInvoiceSubTable(DynamicObject mainInvoice, Long invoiceType) {
        String tenantNo = TenantUtils.getTenantNo();
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String invoiceNo = mainInvoice.getString("invoice_no");
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = null;
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(mainInvoice.getString("invoice_code")));
        }
        DynamicObject idObject = null;
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            idObject = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});
        } else {
            idObject = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[]{tenantFilter, invoiceNoFilter});
        }
        // Without the id row the result is null. The loaded object includes the items collection
        // that callers read.
        if (idObject == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
    }

    /**
     * Builds the start-match page data and opens the page. Supplier number and id come from the
     * map cached under BillMatchPlugin.CACHE_SUPPLIERNAME_ID_MAP, looked up by seller name; a
     * seller not in that map gets empty strings for both. Returns without opening anything when no
     * selected invoice produced display data.
     */
    private void openStartMatchForm(JSONObject param) {

        String supplierName = (String) param.get("supplierName");
        String buyerTaxNo = (String) param.get("buyerTaxNo");

        // 构造供应商—id
        String supplierIdNameMap = plugin.getPageCache().get(BillMatchPlugin.CACHE_SUPPLIERNAME_ID_MAP);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> supplierIdNameMapObj =
                (Map<String,  Map<String, String>>) SerializationUtils.fromJsonString(supplierIdNameMap, Map.class);

        // 折叠组
        JSONObject pushData = new JSONObject();
        DynamicObjectCollection collect = (DynamicObjectCollection) param.get("invoices");
        @SuppressWarnings("unchecked")
        Map<String, DynamicObjectCollection> invoiceItems = (Map<String, DynamicObjectCollection>) param.get("invoiceItems");
        queryMatchedInvoiceInfo(collect, invoiceItems, pushData);
        @SuppressWarnings("unchecked")
        List<JSONObject> invoicesData = (List<JSONObject>) pushData.get("invoicesData");
        // 判断是否符合条件进行开始匹配操作
        if (CollectionUtils.isEmpty(invoicesData)) {
            return;
        }
        pushData.put("supplierName",  supplierName);
        pushData.put("supplierAccoutId", supplierIdNameMapObj.get(supplierName) == null ? ""
                : supplierIdNameMapObj.get(supplierName).get("supplierNumber"));
        pushData.put("supplierId", supplierIdNameMapObj.get(supplierName) == null ? ""
                : supplierIdNameMapObj.get(supplierName).get("supplierId"));
        // Counts every queried invoice, including those left out of invoicesData because they have
        // no lines.
        pushData.put("invoiceTotalNum", collect.size());

        // 打开开始匹配弹窗
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pushData", pushData);
        customParams.put("billlist", param.get("billlist"));
        customParams.put("buyerTaxNo", buyerTaxNo);
        // The page opens in a new main tab; the bill list and buyer tax number go in as custom
        // parameters, and closing the page calls back the host plugin under startMatchCallback.
        FormShowParameter startMatchFormParameter = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "startMatchCallback");
        startMatchFormParameter.setCloseCallBack(closeCallBack);
        startMatchFormParameter.setCustomParams(customParams);
        startMatchFormParameter.setFormId("rim_bill_match_start");
        startMatchFormParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(startMatchFormParameter);
    }

    /**
     * @param collect       发票
     * @param invoiceItems  发票对应明细
     * @param pushData      查询结果
     */
    public static void queryMatchedInvoiceInfo(DynamicObjectCollection collect,
                                               Map<String, DynamicObjectCollection> invoiceItems, JSONObject pushData) {
        // Empty input leaves pushData untouched, so invoicesData and instockBill stay absent.
        if (collect == null || collect.isEmpty()) {
            return;
        }
        // Blank serial numbers are left out of the relation query, but their invoices still go to
        // makeUpInvoiceData.
        List<String> serialNos = collect.stream()
                .map(dynamicObject -> dynamicObject.getString("serial_no"))
                .filter(serialNo -> serialNo != null && !serialNo.isEmpty()) // 去除空字符串
                .collect(Collectors.toList());
        DynamicObjectCollection invoiceItemsAndInstockItemsRelstions =
                QueryServiceHelper.query("rim_bill_match_relation", MATCHED_RELATION_FIELD,
                        new QFilter[]{new QFilter("serial_no", "in", serialNos)});

        List<JSONObject> invoicesData = new ArrayList<>(8);
        List<JSONObject> instocksData = new ArrayList<>(8);
        // Without any relation, every invoice line gets degree zero and the instock side stays an
        // empty list.
        if (CollectionUtils.isEmpty(invoiceItemsAndInstockItemsRelstions)) {
            //未匹配的场景
            makeUpInvoiceData(collect, invoiceItems, invoicesData, null, null);
        } else {
            //根据（发票号，行号）查找匹配结果和匹配度
            Map<String, Object> relationMap = invoiceItemsAndInstockItemsRelstions.stream()
                    .map(dynamicObject -> {
                        // The map key is serial number plus invoice line seq joined by SPLIT, and
                        // the value is the stored degree; when one invoice line is matched to
                        // several instock lines, the first relation's degree is kept.
                        JSONObject newObject = new JSONObject();
                        newObject.put("serialNo", dynamicObject.getString("serial_no"));
                        newObject.put("materialSeq", dynamicObject.getString("materialid"));
                        newObject.put("invoiceSeq", dynamicObject.getString("invoice_seq"));
                        newObject.put("matchDegree", dynamicObject.get("match_degree"));
                        return newObject;
                    })
                    .collect(Collectors.toMap(
                            t -> t.getString("serialNo") + SPLIT + t.getString("invoiceSeq"),
                                    v -> v.get("matchDegree"), (k1, k2) -> k1));
            //根据发票号查找对应的入库明细
            Map<String, List<DynamicObject>> serialNoGroupedData = invoiceItemsAndInstockItemsRelstions.stream()
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("serial_no")));
            // Relations are grouped by serial number, so each invoice scans only its own rows when
            // its lines look up their matched bills.
            makeUpInvoiceData(collect, invoiceItems, invoicesData, relationMap, serialNoGroupedData);
            // The instock side is built from the same relation rows, so only bills matched to one
            // of these invoices appear.
            queryMatchedInstockInfo(invoiceItemsAndInstockItemsRelstions, instocksData);
        }
        // Both sides are listed with the highest average degree first.
        sortByMatchingDegree(invoicesData);
        sortByMatchingDegree(instocksData);
        pushData.put("invoicesData", invoicesData);
        pushData.put("instockBill", instocksData);
    }

    /**
     * Sorts in place by matchingDegree, highest first, counting a missing degree as zero;
     * List.sort is stable, so equal degrees keep their build order.
     */
    public static void sortByMatchingDegree(List<JSONObject> list) {
        list.sort(Comparator.comparing(obj -> {
            BigDecimal value = obj.getBigDecimal("matchingDegree");
            return value != null ? value : BigDecimal.ZERO;
        }, Comparator.reverseOrder()));
    }
    public static void makeUpInvoiceData(DynamicObjectCollection collect,
            Map<String, DynamicObjectCollection> invoiceItems, List<JSONObject> invoicesData,
            Map<String, Object> relationMap, Map<String, List<DynamicObject>> serialNoGroupedData) {

        // Builds one display object per invoice with its lines, each line carrying its degree and
        // the instock bills it is matched to. relationMap and serialNoGroupedData may both be
        // null, which gives zero degrees and no matched bills.
        for (DynamicObject invoice : collect) {
            if (invoice == null) {
                continue;
            }
            String serialNo = invoice.getString("serial_no");
            List<DynamicObject> singleInvoiceInstockItemsRelstion = new ArrayList<>(8);
            if (!CollectionUtils.isEmpty(serialNoGroupedData)) {
                singleInvoiceInstockItemsRelstion = serialNoGroupedData.get(serialNo);
            }

            // unMatched guards the relation scan below, so invoices with no group of relation rows
            // skip it.
            boolean unMatched = CollectionUtils.isEmpty(singleInvoiceInstockItemsRelstion);

            JSONObject invoiceData = new JSONObject();
            invoiceData.put("invoiceDate", convertDate(invoice.getDate("invoice_date")));
            invoiceData.put("invoiceNo", invoice.getString("invoice_no"));
            invoiceData.put("matchStatus", invoice.getString("match_status"));
            invoiceData.put("serialNo", serialNo);

            List<JSONObject> invoiceItemsData = new ArrayList<>(8);

            // Invoices without lines are skipped before being added, so they are missing from the
            // result.
            DynamicObjectCollection singleInvoiceItems = invoiceItems.get(serialNo);
            if (CollectionUtils.isEmpty(singleInvoiceItems)) {
                continue;
            }
            // 获取明细行的展示行号和折扣行标识
            Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(singleInvoiceItems);
            BigDecimal averageMatchDegree = BigDecimal.ZERO;
            BigDecimal previousMatchDegree = BigDecimal.ZERO;
            // finalsize ends as the display number of the last line that has a seq, and it is the
            // divisor of the average: two lines with degrees 90 and 70 and display numbers 1 and 2
            // give 160 / 2 = 80.00.
            int finalsize = 1;

            for (DynamicObject invoiceItem : singleInvoiceItems) {
                if (invoiceItem == null) {
                    continue;
                }
                JSONObject invoiceItemData = new JSONObject();

                String seq = invoiceItem.getString("seq");
                if (kd.imc.rim.common.utils.StringUtils.isEmpty(seq)) {
                    continue;
                }
                // The seq must parse as an integer and be a key of the map returned by
                // getShowSeqAndDiscount.
                Pair<Integer, String> showSeqAndDiscount = showSeq.get(Integer.parseInt(seq));
                finalsize = showSeqAndDiscount.getLeft();
                String discountType = showSeqAndDiscount.getRight();
                BigDecimal detailAmount = invoiceItem.getBigDecimal("detail_amount");
                invoiceItemData.put("column", finalsize + "");
                invoiceItemData.put("goodsName", invoiceItem.getString("goods_name"));
                invoiceItemData.put("discountType", discountType);
                invoiceItemData.put("matchStatus", invoiceItem.getString("line_match_status"));
                invoiceItemData.put("num", invoiceItem.getBigDecimal("num"));
                invoiceItemData.put("unit", invoiceItem.getString("unit"));
                invoiceItemData.put("unitPrice", invoiceItem.getBigDecimal("unit_price"));
                // detail_amount must be present, since it is rescaled to two decimals.
                invoiceItemData.put("detailAmount", detailAmount.setScale(2, RoundingMode.HALF_UP));
                // itemId carries the line seq and column carries the display number;
                // buildMapInvoice reads both back as one pair when the match is saved.
                invoiceItemData.put("itemId", seq);
                //匹配度
                BigDecimal matchDegree = BigDecimal.ZERO;
                if (relationMap != null && relationMap.get(serialNo + SPLIT + seq) != null) {
                    matchDegree = (BigDecimal) relationMap.get(serialNo + SPLIT + seq);
                }
                // Only non-discount lines update previousMatchDegree, so a discount line (flag
                // "1") shows the degree of the nearest earlier non-discount line, while the sum
                // still adds the discount line's own degree.
                if (!"1".equals(discountType)) {
                    previousMatchDegree = matchDegree;
                }
                if (matchDegree != null && averageMatchDegree != null) {
                    averageMatchDegree = averageMatchDegree.add(matchDegree);
                }
                invoiceItemData.put("itemsMatchDegree", matchDegree);
                // 折扣行展示上一行的匹配度
                if ("1".equals(discountType)) {
                    invoiceItemData.put("itemsMatchDegree", previousMatchDegree);
                }
                // 明细行匹配的入库单信息
                List<JSONObject> matchedInStockInfo = new ArrayList<>(8);
                // For a matched invoice, this line's relation rows are grouped by instock bill id,
                // giving one entry per bill with the bill number from its first row and the list
                // of matched instock line ids.
                if (!unMatched) {
                    // 匹配的行号
                    List<DynamicObject> matchedInStocks = singleInvoiceInstockItemsRelstion.stream()
                            .filter(dynamicObject -> seq.equals(dynamicObject.getString("invoice_seq")))
                            .collect(Collectors.toList());
                    boolean unMatchedItemNo = CollectionUtils.isEmpty(matchedInStocks);
                    if (!unMatchedItemNo) {
                        // 根据入库单分组
                        Map<String, List<DynamicObject>> matchedInStocksGroup = matchedInStocks.stream()
                                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("billid")));
                        for (Map.Entry<String, List<DynamicObject>> entry3 : matchedInStocksGroup.entrySet()) {
                            String billId = entry3.getKey();
                            List<DynamicObject> matchedInStockItem = entry3.getValue();
                            JSONObject matchedInStockInfoData = new JSONObject();
                            List<String> extractMaterialSeq =
                                    matchedInStockItem.stream()
                                            .map(dynamicObject -> dynamicObject.getString("materialid"))
                                            .filter(materialSeq -> materialSeq != null && !materialSeq.isEmpty())
                                            .collect(Collectors.toList());
                            matchedInStockInfoData.put("instockBillId", billId);
                            matchedInStockInfoData.put("instockBillNo", matchedInStockItem.get(0).getString("billno"));
                            matchedInStockInfoData.put("instockItem", extractMaterialSeq);
                            matchedInStockInfo.add(matchedInStockInfoData);
                        }
                    }
                }
                invoiceItemData.put("matchedInStockInfo", matchedInStockInfo);
                invoiceItemsData.add(invoiceItemData);
            }
            // 折叠组内匹配度计算方式：平均数
            if (averageMatchDegree != null) {
                invoiceData.put("matchingDegree", averageMatchDegree
                        .divide(new BigDecimal(finalsize), 2, RoundingMode.HALF_UP));
            }
            invoiceData.put("items", invoiceItemsData);
            invoicesData.add(invoiceData);
        }
    }

    /**
     * @param invoiceItemsAndInstockItemsRelstions 发票入库匹配结果
     * @param instockData       结果返回
     */
    public static void queryMatchedInstockInfo(DynamicObjectCollection invoiceItemsAndInstockItemsRelstions,
                                               List<JSONObject> instockData) {
        // Builds the instock side: it loads every bill named in the given relations, then reloads
        // all relations of those bills, so lines matched to invoices outside the current selection
        // also show those invoices.
        List<Long> billids = invoiceItemsAndInstockItemsRelstions.stream()
                .map(dynamicObject -> dynamicObject.getLong("billid"))
                .filter(billid1 -> billid1 != null)
                .collect(Collectors.toList());
        DynamicObject[] instocks = BusinessDataServiceHelper.load("rim_instock_bill",
                INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD,
                new QFilter[]{new QFilter("id", "in", billids)});
        // Replaces the parameter with the wider relation set that all lookups below use.
        invoiceItemsAndInstockItemsRelstions =
                QueryServiceHelper.query("rim_bill_match_relation",
                        MATCHED_RELATION_FIELD,
                        new QFilter[]{new QFilter("billid", "in", billids)});

        // 查询这些入库单匹配的发票号码
        List<String> serialNos = invoiceItemsAndInstockItemsRelstions.stream()
                .map(dynamicObject -> dynamicObject.getString("serial_no"))
                .filter(serialno -> serialno != null && !serialno.isEmpty()) // 去除空字符串
                .collect(Collectors.toList());
        QFilter filter = new QFilter("serial_no", "in", serialNos);

        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice", INVOICE_FIELD, new QFilter[]{filter});

        // Serial number to invoice number, used to label each matched invoice; a serial number
        // with no invoice row yields a null invoiceNo.
        Map<String, String> serialNo2InvoiceNo = new HashMap<>(8);
        for (DynamicObject invoice : collect) {
            if (invoice == null) {
                continue;
            }
            serialNo2InvoiceNo.put(invoice.getString("serial_no"), invoice.getString("invoice_no"));
        }

        // 根据（入库单id，物料id）查找匹配结果和匹配度
        Map<String, List<DynamicObject>> billNoGroupedData = invoiceItemsAndInstockItemsRelstions.stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("billid")));

        // Keyed by bill id and instock line uniqueid; when one instock line is matched to several
        // invoice lines, only the first relation's degree is used.
        Map<String, JSONObject> relationMap = invoiceItemsAndInstockItemsRelstions.stream()
                .map(dynamicObject -> {
                    JSONObject newObject = new JSONObject();
                    newObject.put("billid", dynamicObject.getString("billid"));
                    newObject.put("materialSeq", dynamicObject.getString("materialid"));
                    newObject.put("invoiceSeq", dynamicObject.getString("invoice_seq"));
                    newObject.put("matchDegree", dynamicObject.get("match_degree"));
                    return newObject;
                })
                .collect(Collectors.toMap(
                        t -> t.getString("billid") + SPLIT + t.getString("materialSeq"),
                                    v -> v, (k1, k2) -> k1));
        for (DynamicObject instock : instocks) {
            // Bills without items are left out, and within a bill only lines with a uniqueid are
            // shown.
            if (instock == null || CollectionUtils.isEmpty((DynamicObjectCollection) instock.get("items"))) {
                continue;
            }
            JSONObject singleInstock = new JSONObject();
            String billno = instock.getString("billno");
            String billid = instock.getString("id");
            List<DynamicObject> singleInvoiceInstockItemsRelstion = new ArrayList<>(8);
            if (!CollectionUtils.isEmpty(billNoGroupedData)) {
                singleInvoiceInstockItemsRelstion = billNoGroupedData.get(billid);
            }
            boolean unMatched = CollectionUtils.isEmpty(singleInvoiceInstockItemsRelstion);

            singleInstock.put("instockBillNo", billno);
            singleInstock.put("instockBillId", billid);
            singleInstock.put("instockDate", convertDate((Date) instock.get("issue_date")));

            List<JSONObject> instockItemsData = new ArrayList<>(8);

            // 逐条添加入库明细
            DynamicObjectCollection instockItemsCollection = (DynamicObjectCollection) instock.get("items");
            if (!CollectionUtils.isEmpty(instockItemsCollection)) {
                BigDecimal averageMatchDegree = BigDecimal.ZERO;
                for (DynamicObject instockItem : instockItemsCollection) {
                    if (instockItem == null
                            || kd.imc.rim.common.utils.StringUtils.isEmpty(instockItem.getString("uniqueid"))) {
                        continue;
                    }
                    JSONObject instockItemData = new JSONObject();
                    String seq = instockItem.getString("material_seq");
                    String uniqueid = instockItem.getString("uniqueid");
                    instockItemData.put("column", seq);
                    instockItemData.put("orderId", instockItem.getString("orderno"));
                    instockItemData.put("itemId", instockItem.getString("uniqueid"));
                    instockItemData.put("orderLine", instockItem.getString("order_seq"));
                    instockItemData.put("materialId", instockItem.getString("material_no"));
                    instockItemData.put("materialName", instockItem.getString("material_name"));
                    instockItemData.put("num", instockItem.getBigDecimal("num"));
                    instockItemData.put("unit", instockItem.getString("unit_text"));
                    instockItemData.put("unitPrice", instockItem.getBigDecimal("unit_price"));
                    instockItemData.put("amount", instockItem.getBigDecimal("amount")
                            .setScale(2, RoundingMode.HALF_UP));

                    List<JSONObject> matchedInVoiceInfo = new ArrayList<>(8);
                    // The relations of this line (those whose materialid equals its uniqueid) are
                    // grouped by invoice serial number, and each entry lists that invoice's
                    // matched display line numbers.
                    if (!unMatched) {
                        // 根据入库单行号找到对应的发票号码和明细
                        List<DynamicObject> matchedInVoices = singleInvoiceInstockItemsRelstion.stream()
                                .filter(dynamicObject -> uniqueid.equals(
                                        dynamicObject.getString("materialid")))
                                .collect(Collectors.toList());
                        boolean unMatchedItemNo = CollectionUtils.isEmpty(matchedInVoices);
                        if (!unMatchedItemNo) {
                            // 按照发票逐个添加匹配情况
                            Map<String, List<DynamicObject>> matchedInVoicesGroup = matchedInVoices.stream()
                                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject
                                            .getString("serial_no")));
                            for (Map.Entry<String, List<DynamicObject>> entry3 : matchedInVoicesGroup
                                    .entrySet()) {
                                String serialNo = entry3.getKey();
                                List<DynamicObject> matchedInvoiceItem = entry3.getValue();
                                JSONObject matchedInVoiceInfoData = new JSONObject();
                                List<String> extractShowInvoiceSeq = matchedInvoiceItem.stream()
                                        .map(dynamicObject -> dynamicObject.getString("show_seq"))
                                        .filter(materialSeq -> materialSeq != null
                                                && !materialSeq.isEmpty())
                                        .collect(Collectors.toList());
                                matchedInVoiceInfoData.put("invoiceNo", serialNo2InvoiceNo.get(serialNo));
                                matchedInVoiceInfoData.put("invoiceItem", extractShowInvoiceSeq);
                                matchedInVoiceInfo.add(matchedInVoiceInfoData);
                            }
                        }
                    }
                    instockItemData.put("matchedInvoices", matchedInVoiceInfo);

                    // 设置匹配度
                    BigDecimal matchDegree =
                            relationMap.get(billid + SPLIT + uniqueid) == null ? BigDecimal.ZERO
                                    : (BigDecimal) relationMap.get(billid + SPLIT + uniqueid)
                                            .get("matchDegree");
                    if (matchDegree == null) {
                        matchDegree = BigDecimal.ZERO;
                    }
                    if (averageMatchDegree != null) {
                        averageMatchDegree = averageMatchDegree.add(matchDegree);
                    }
                    instockItemData.put("itemsMatchDegree", matchDegree);
                    instockItemsData.add(instockItemData);
                }
                // The divisor counts every item of the bill, including items skipped for a blank
                // uniqueid: degrees 100 and 50 plus one skipped line give 150 / 3 = 50.00.
                BigDecimal size = new BigDecimal(instockItemsCollection.size());
                // 折叠组内匹配度计算方式：平均数
                if (averageMatchDegree != null) {
                    singleInstock.put("matchingDegree", averageMatchDegree.divide(size, 2, RoundingMode.HALF_UP));
                }
                singleInstock.put("items", instockItemsData);
                instockData.add(singleInstock);
            }
        }
        logger.info("queryMatchedInstockInfo1" + instockData);
    }

    /**
     * Loads invoice headers by id together with their detail lines, returning invoice (the header
     * rows) and invoiceItems (serial number to lines), the same shape countItemSizeAndSalerName
     * produces. Null or empty input returns null; invoices of an undefined type, without a sub
     * table or without lines get no invoiceItems entry.
     */
    public static Map<String, Object> queryInvoiceAndItems(List<Object> invoiceIds) {
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return null;
        }
        Map<String, Object> invoiceAndItems = new HashMap<>(2);
        QFilter filter = new QFilter("id", "in", invoiceIds);

        DynamicObjectCollection collect =
                QueryServiceHelper.query("rim_invoice", INVOICE_FIELD, new QFilter[]{filter});

        //单发票对应的行号信息
        Map<String, DynamicObjectCollection> invoiceItems = new HashMap<>();
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collect);
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }
            String entityId = InputInvoiceTypeEnum.getEntity(mainInvoice.getLong("invoice_type"));
            if (kd.imc.rim.common.utils.StringUtils.isEmpty(entityId)) {
                //未定义的发票类型，跳过
                logger.info("发票类型：" + mainInvoice.getLong("invoice_type") + "未定义");
                continue;
            }

            DynamicObject invoiceSubTable = null;
            if (detailMap != null) {
                invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            }

            if (invoiceSubTable == null) {
                continue;
            }
            DynamicObjectCollection items = (DynamicObjectCollection) invoiceSubTable.get("items");
            if (items == null || items.isEmpty()) {
                continue;
            }
            invoiceItems.put(mainInvoice.getString("serial_no"), items);
        }

        invoiceAndItems.put("invoice", collect);
        invoiceAndItems.put("invoiceItems", invoiceItems);
        return invoiceAndItems;
    }
    /**
     * Like queryInvoiceAndItems but keyed by serial numbers: invoice holds the headers loaded
     * through BusinessDataServiceHelper.load, and invoiceSubs maps each serial number to its whole
     * sub table. Returns null for null or empty input.
     */
    public static Map<String, Object> loadInvoiceAndSub(Set<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return null;
        }
        Map<String, Object> invoiceAndSub = new HashMap<>(2);
        QFilter filter = new QFilter("serial_no", "in", serialNos);

        DynamicObject[] collect = BusinessDataServiceHelper.load(
                "rim_invoice", INVOICE_FIELD, new QFilter[]{filter});

        //单发票对应的子表
        List<DynamicObject> collectList = Arrays.asList(collect);
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(collectList);
        Map<String, DynamicObject> invoiceSubs = new HashMap<>(serialNos.size());
        for (DynamicObject mainInvoice : collect) {
            if (mainInvoice == null) {
                continue;
            }

            DynamicObject invoiceSubTable = null;
            if (detailMap != null) {
                invoiceSubTable = detailMap.get(mainInvoice.getString("serial_no"));
            }

            if (invoiceSubTable == null) {
                continue;
            }
            invoiceSubs.put(mainInvoice.getString("serial_no"), invoiceSubTable);
        }

        invoiceAndSub.put("invoice", collect);
        invoiceAndSub.put("invoiceSubs", invoiceSubs);
        return invoiceAndSub;
    }

    /**
     * Wraps data in the envelope the custom control receives: page id, success flag, a fixed code,
     * event key and the current time in milliseconds, which makes each envelope differ even when
     * the data is the same.
     */
    public static void openCustom(JSONObject data, String eventKey, CustomControl customControl, String pageId) {
        // 推送给前端的消息
        JSONObject map = new JSONObject();
        map.put("pageId", pageId);
        map.put("success", true);
        map.put("code", "0000");
        map.put("data", data);
        map.put("eventKey", eventKey);
        logger.info("eventkey:{}返回给前端的数据:{}", eventKey, data);
        map.put("time", System.currentTimeMillis());
        customControl.setData(map);
    }

    /**
     * 开始匹配保存、撤销匹配保存
     *
     * @param invoicesData
     * @param instockData
     * @param saveOrWithdraw     保存 or 撤销
     * @param finalMatchDegree   匹配度
     */
    public static void saveMatch(JSONArray invoicesData, JSONArray instockData, String saveOrWithdraw,
                                 BigDecimal finalMatchDegree) {

        // Empty invoice or instock data is refused before any lock or transaction is taken, with a
        // separate message for withdraw.
        if (invoicesData == null || invoicesData.size() == 0 || instockData == null
                || instockData.size() == 0) {
            if (WITHDRAW.equals(saveOrWithdraw)) {
                throw new MsgException(String.format(ResManager.loadKDString("不存在匹配关系撤销失败。",
                        "BillMatchService_37",
                        "imc-rim-formplugin")));
            }
            throw new MsgException(String.format(ResManager.loadKDString("数据为空，保存失败。",
                    "BillMatchService_40",
                    "imc-rim-formplugin")));
        }
        DynamicObjectCollection invoiceItemsAndInstockItemsRelstions = null;
        List<String> serialNoList = new ArrayList<>(8);
        List<Long> instockIdList = new ArrayList<>(8);
        Map<String, List<Pair<String, String>>> serialNoToColumnsMap = new HashMap<>(8);
        Map<String, List<String>> instockNoToColumnsMap = new HashMap<>(8);

        // Built before locking because MatchLocks needs the bill ids; a bill id that is not
        // numeric throws NumberFormatException here, before any lock exists.
        buildMapInstock(instockData, instockNoToColumnsMap, instockIdList);
        // Everything below, including the relation deletion on withdraw, runs in one transaction.
        // A thrown exception marks it for rollback. The request's invoices and instock bills stay
        // locked from the first read until the transaction has ended.
        try (MatchLocks locks = new MatchLocks(invoicesData, instockIdList); TXHandle h = TX.required()) {
            try {
                // 保存发票内容
                if (SAVE.equals(saveOrWithdraw)) {
                    // On save, the existing relations of the request's invoices are read so that
                    // saveMatchRelationStatus can refuse an invoice and instock line pair that is
                    // already matched.
                    buildMapInvoice(invoicesData, serialNoToColumnsMap, serialNoList);
                    invoiceItemsAndInstockItemsRelstions = QueryServiceHelper.query("rim_bill_match_relation",
                            MATCHED_RELATION_FIELD,
                            new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
                } else {
                    // 撤销：删除入库单对应的匹配关系
                    invoiceItemsAndInstockItemsRelstions =
                            QueryServiceHelper.query("rim_bill_match_relation",
                                    MATCHED_RELATION_FIELD,
                                    new QFilter[]{new QFilter("billid", "in", instockIdList)});
                    // On withdraw, the relations of the request's bills are read, those pointing
                    // at a submitted instock line are deleted, and the invoice lines they linked
                    // become the lines to re-evaluate; if nothing was deleted, the withdraw ends
                    // with no status change.
                    serialNoToColumnsMap = deleteMatchRelation(invoiceItemsAndInstockItemsRelstions, instockNoToColumnsMap);
                    if (serialNoToColumnsMap == null || serialNoToColumnsMap.size() == 0) {
                        return;
                    }
                    //重新获取发票号
                    serialNoList = serialNoToColumnsMap.keySet().stream().collect(Collectors.toList());
                }

                // The withdraw deletion above ran in the same transaction before these reads, so
                // the existence checks in saveMatchStatusInvoice see it.
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObject[] invoiceCollect = BusinessDataServiceHelper.load(
                        "rim_invoice", INVOICE_FIELD, new QFilter[]{filter});
                DynamicObject[] instocks = BusinessDataServiceHelper.load(
                        "rim_instock_bill",
                        INSTOCK_FIELD + INSTOCK_ITEM_SELECT_FIELD,
                        new QFilter[]{new QFilter("id", "in", instockIdList)});

                // Indexed by serial number, invoice seq, bill id and instock line id; on save,
                // these entries are the existing pairs that block a new relation.
                Map<String, JSONObject> relationMap = invoiceItemsAndInstockItemsRelstions.stream()
                        .map(dynamicObject -> {
                            JSONObject newObject = new JSONObject();
                            newObject.put("billid", dynamicObject.getString("billid"));
                            newObject.put("materialSeq", dynamicObject.getString("materialid"));
                            newObject.put("invoicSeq", dynamicObject.getString("invoice_seq"));
                            newObject.put("serialNo", dynamicObject.getString("serial_no"));
                            newObject.put("showSeq", dynamicObject.getString("show_seq"));
                            newObject.put("matchRelation", dynamicObject);
                            return newObject;
                        })
                        .collect(Collectors.toMap(
                                t -> t.getString("serialNo") + SPLIT + t.getString("invoicSeq") + SPLIT
                                        + t.getString("billid") + SPLIT + t.getString("materialSeq"),
                                        v -> v, (k1, k2) -> k1));
                saveMatchRelation(invoiceCollect, instocks, saveOrWithdraw,
                        serialNoToColumnsMap, instockNoToColumnsMap, relationMap, finalMatchDegree);
            } catch (Exception e) {
                // Any failure, including a lock that could not be taken or an already matched
                // pair, marks the transaction for rollback; a withdraw reports a general failure
                // message, while a save passes the original message on.
                h.markRollback();
                if (WITHDRAW.equals(saveOrWithdraw)) {
                    throw new MsgException(String.format(ResManager.loadKDString("撤销失败。",
                            "BillMatchService_38",
                            "imc-rim-formplugin")));
                } else {
                    throw new MsgException(e.getMessage());
                }
            }
        }
    }

    /**
     * saveOrWithdraw：保存 or 撤销
     *
     * @param invoiceCollect 发票
     * @param instocks       入库单
     * @param saveOrWithdraw 保存 or 撤销
     */
    public static void saveMatchRelation(DynamicObject[] invoiceCollect, DynamicObject[] instocks,
                                         String saveOrWithdraw, Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
                                         Map<String, List<String>> instockNoToColumnsMap,
                                         Map<String, JSONObject> relationMap, BigDecimal finalMatchDegree) {
        // Does nothing unless both arrays are non-empty. Invoices are handled first, each under
        // its own lock, collecting headers, sub tables and new relations; bills follow; all
        // updates and relation inserts are written together at the end.
        if (invoiceCollect == null || invoiceCollect.length == 0 || instocks == null
                || instocks.length == 0) {
            return;
        }
        List<DynamicObject> instockMatched = new ArrayList<>(8);
        List<DynamicObject> invoiceMatched = new ArrayList<>(8);
        List<DynamicObject> invoicesubMatched = new ArrayList<>(8);

        List<DynamicObject> relationMatched = new ArrayList<>(8);

        //按发票循环
        List<DynamicObject> invoiceCollectList = Arrays.asList(invoiceCollect);
        // Sub tables of all invoices are loaded once here and looked up by serial number in
        // saveMatchStatusInvoice.
        Map<String, DynamicObject> detailMap = getAllInvoiceSubTable(invoiceCollectList);

        for (DynamicObject invoice : invoiceCollect) {
            if (invoice == null) {
                continue;
            }
            //保存发票和关系
            Map<String, List<DynamicObject>> singleAllRelation =
                    saveSingleMatchRelation(invoice, serialNoToColumnsMap, detailMap, instockNoToColumnsMap,
                            relationMap, finalMatchDegree, saveOrWithdraw);
            // An invoice without a sub table or lines returns null and contributes nothing, not
            // even relations.
            if (singleAllRelation == null || singleAllRelation.isEmpty()) {
                continue;
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("main"))) {
                invoiceMatched.addAll(singleAllRelation.get("main"));
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("sub"))) {
                invoicesubMatched.addAll(singleAllRelation.get("sub"));
            }
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(singleAllRelation.get("relation"))) {
                relationMatched.addAll(singleAllRelation.get("relation"));
            }
        }

        // 入库单保存（多张入库单）
        List<DynamicObject> list = Arrays.asList(instocks);
        for (DynamicObject instock : list) {
            if (WITHDRAW.equals(saveOrWithdraw)) {
                //撤销，不需要加锁
                Map<String, List<DynamicObject>> instockMatchedMap =
                        saveMatchStatusInstock(instock, instockNoToColumnsMap,
                                WITHDRAW);
                // On withdraw, a bill with no items is skipped; otherwise its changed object is
                // queued for update.
                if (instockMatchedMap == null || instockMatchedMap.isEmpty()) {
                    continue;
                }
                instockMatched.addAll(instockMatchedMap.get("instock"));
                continue;
            }
            // On save, each bill is marked under a lock keyed by bill number and system; failing
            // to get it within the tryLock(100) wait throws REPEAT_MATCH_INSTOCK, which saveMatch
            // turns into a rollback.
            String lockKey = getLockKey(instock, INSTOCK);
            if (StringUtils.isEmpty(lockKey)) {
                continue;
            }
            // This lock guards the line statuses set in memory; saveMatch holds the request's
            // locks until the updates at the end of the method are committed.
            try (DLock lock = DLock.create("rim.saveInstockMatchRelation" + lockKey,
                    "saveMatchRelation")) {
                if (!lock.tryLock(100)) {
                    logger.info("同一入库单正在保存匹配{}", lockKey);
                    throw new MsgException(ErrorType.REPEAT_MATCH_INSTOCK.getCode(),
                            ErrorType.REPEAT_MATCH_INSTOCK.getName(), lockKey);
                }
                Map<String, List<DynamicObject>> instockMatchedMap =
                        saveMatchStatusInstock(instock, instockNoToColumnsMap,
                                SAVE);
                if (instockMatchedMap == null || instockMatchedMap.isEmpty()) {
                    continue;
                }
                instockMatched.addAll(instockMatchedMap.get("instock"));
            }
        }

        // Bills, invoice headers and sub tables are updated in that order; any of the arrays may
        // be empty.
        SaveServiceHelper.update(instockMatched.toArray(new DynamicObject[instockMatched.size()]));
        SaveServiceHelper.update(invoiceMatched.toArray(new DynamicObject[invoiceMatched.size()]));
        SaveServiceHelper.update(invoicesubMatched.toArray(new DynamicObject[invoicesubMatched.size()]));
        // 只有保存时新增匹配关系
        if (SAVE.equals(saveOrWithdraw)) {
            // 匹配关系记下入库单号
            Map<String, String> billNos = Arrays.stream(instocks)
                    .collect(Collectors.toMap(instock -> instock.getString("id"), instock -> instock.getString("billno")));
            // Each new relation takes the bill number of the bill whose id it carries; a relation
            // whose bill was not loaded gets null.
            relationMatched.forEach(relation -> relation.set("billno", billNos.get(relation.getString("billid"))));
            SaveServiceHelper.save(relationMatched.toArray(new DynamicObject[relationMatched.size()]));
        }
    }

    /**
     * The locks of every instock bill and invoice of one save or withdraw, released on close.
     */
    private static final class MatchLocks implements AutoCloseable {
        /**
         * Locks held so far, in the order taken; close unlocks exactly these.
         */
        private final List<DLock> locks = new ArrayList<>(8);

        /**
         * Takes one lock per distinct bill id, then one per distinct invoice serial number, each
         * in request order, with LinkedHashSet removing duplicates. If a lock cannot be had, the
         * ones already held are released before the exception leaves, because try-with-resources
         * does not call close on a resource whose constructor threw.
         */
        private MatchLocks(JSONArray invoicesData, List<Long> instockIdList) {
            try {
                for (Long instockId : new LinkedHashSet<>(instockIdList)) {
                    lock("rim.saveMatch.instock" + instockId, ErrorType.REPEAT_MATCH_INSTOCK);
                }
                for (String serialNo : new LinkedHashSet<>(invoicesData.stream()
                        .map(t -> ((JSONObject) t).getString("serialNo")).collect(Collectors.toList()))) {
                    lock("rim.saveMatch.invoice" + serialNo, ErrorType.REPEAT_SAVE_INVOICE);
                }
            } catch (MsgException e) {
                close();
                throw e;
            }
        }

        /**
         * Waits with tryLock(100); a failed attempt throws MsgException carrying the given error
         * type and the key, and that lock is not recorded.
         */
        private void lock(String lockKey, ErrorType errorType) {
            DLock lock = DLock.create(lockKey, "saveMatch");
            if (!lock.tryLock(100)) {
                logger.info("匹配的单据正在保存{}", lockKey);
                throw new MsgException(errorType.getCode(), errorType.getName(), lockKey);
            }
            locks.add(lock);
        }

        @Override
        public void close() {
            locks.forEach(DLock::unlock);
        }
    }

    /**
     * Marks one invoice under a second lock keyed by serial and invoice number, separate from the
     * MatchLocks key, and returns the lists from saveMatchStatus. An empty key returns null; a
     * lock held elsewhere throws REPEAT_SAVE_INVOICE.
     */
    public static Map<String, List<DynamicObject>> saveSingleMatchRelation(DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, DynamicObject> detailMap,
            Map<String, List<String>> instockNoToColumnsMap,
            Map<String, JSONObject> relationMap, BigDecimal finalMatchDegree,
            String saveOrWithdraw) {
        String lockKey = getLockKey(invoice, INVOICE);
        if (StringUtils.isEmpty(lockKey)) {
            return null;
        }
        try (DLock lock = DLock.create("rim.saveSingleMatchRelation" + lockKey,
                "saveSingleMatchRelation")) {
            if (!lock.tryLock(100)) {
                logger.info("同一发票不能并发入库{}", lockKey);
                throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(),
                        ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
            }
            return saveMatchStatus(invoice, serialNoToColumnsMap, instockNoToColumnsMap,
                    relationMap, finalMatchDegree, saveOrWithdraw, detailMap);
        }
    }

    /**
     * Updates the invoice's line and header statuses, then on save adds the new relations under
     * the key relation, next to main and sub. Returns null when the invoice has no sub table or
     * lines, so no relation is created for it.
     */
    public static Map<String, List<DynamicObject>> saveMatchStatus(DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, List<String>> instockNoToColumnsMap, Map<String, JSONObject> relationMap,
            BigDecimal finalMatchDegree, String saveOrWithdraw,
            Map<String, DynamicObject> detailMap) {
        //  保存/撤销发票
        Map<String, List<DynamicObject>> invoiceMatchedMap =
                saveMatchStatusInvoice(invoice, serialNoToColumnsMap, saveOrWithdraw, detailMap);
        if (invoiceMatchedMap == null || invoiceMatchedMap.isEmpty()) {
            return null;
        }
        // 保存关联关系
        if (SAVE.equals(saveOrWithdraw)) {
            invoiceMatchedMap.put("relation",
                    saveMatchRelationStatus(invoice, serialNoToColumnsMap, relationMap,
                            instockNoToColumnsMap, finalMatchDegree));
        }
        return invoiceMatchedMap;
    }

    /**
     * 删除入库单明细对应的匹配关系
     *
     * @param invoiceItemsAndInstockItemsRelstions 匹配发票和入库单关系
     * @param instockNoToColumnsMap                 入库单id与物料id的对应关系
     * @return 受影响的发票流水号与发票行号的对应关系
     */
    public static Map<String, List<Pair<String, String>>> deleteMatchRelation(
            DynamicObjectCollection invoiceItemsAndInstockItemsRelstions,
            Map<String, List<String>> instockNoToColumnsMap) {
        // Returns null when either input is empty, which saveMatch treats as nothing to withdraw.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(invoiceItemsAndInstockItemsRelstions)
                || kd.bos.orm.util.CollectionUtils.isEmpty(instockNoToColumnsMap)) {
            return null;
        }
        // 按（发票流水号，发票行号，入库单id，物料id）索引匹配关系
        Map<String, JSONObject> relationMapByBillno = invoiceItemsAndInstockItemsRelstions.stream()
                .map(dynamicObject -> {
                    JSONObject newObject = new JSONObject();
                    newObject.put("billid", dynamicObject.getString("billid"));
                    newObject.put("materialSeq", dynamicObject.getString("materialid"));
                    newObject.put("invoicSeq", dynamicObject.getString("invoice_seq"));
                    newObject.put("serialNo", dynamicObject.getString("serial_no"));
                    newObject.put("matchRelation", dynamicObject);
                    return newObject;
                })
                .collect(Collectors.toMap(
                        t -> t.getString("serialNo") + SPLIT + t.getString("invoicSeq") + SPLIT
                                + t.getString("billid") + SPLIT + t.getString("materialSeq"),
                                v -> v, (k1, k2) -> k1));

        // 拼接入库单id与物料id
        List<String> concatenated = instockNoToColumnsMap.entrySet().stream()
                .flatMap(entry1 -> entry1.getValue().stream()
                        .map(value -> entry1.getKey() + SPLIT + value))
                .collect(Collectors.toList());

        // Every submitted instock line, as bill id and line id joined by SPLIT, is compared with
        // every relation key, whose parts 2 and 3 are the bill id and instock line id. Matching
        // relations are collected for deletion, and their keys are kept to derive the affected
        // invoice lines.
        List<DynamicObject> relationList = new ArrayList<>(8);
        List<String> serialNoPlusColumn = new ArrayList<>(8);
        for (String billnoColu : concatenated) {
            for (Map.Entry<String, JSONObject> entry : relationMapByBillno.entrySet()) {
                String key = entry.getKey();
                String[] relation = key.split(SPLIT);
                String[] bill = billnoColu.split(SPLIT);
                //与入库单匹配的关系中的billid和物料id是否能在入库单信息中找到
                if (bill[0].equals(relation[2]) && bill[1].equals(relation[3])) {
                    // 受影响的匹配关系
                    relationList.add((DynamicObject) entry.getValue().get("matchRelation"));
                    serialNoPlusColumn.add(key);
                }
            }
        }

        if (!kd.bos.orm.util.CollectionUtils.isEmpty(relationList)) {
            // 获取所有匹配关系的id
            List<Long> relationIds = relationList.stream()
                    .map(item -> item.getLong("id"))
                    .collect(Collectors.toList());
            // 使用批量删除 API
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_bill_match_relation");
            // One batch delete by relation id, using the relation entity's metadata.
            DeleteServiceHelper.delete(mainEntityType, relationIds.toArray());
        }

        // Null when nothing matched; otherwise serial number mapped to the affected invoice seqs.
        return convertListToMap(serialNoPlusColumn);
    }

    /**
     * 将（发票流水号，发票行号，...）拼接串转换为发票流水号与发票行号的对应关系
     */
    public static Map<String, List<Pair<String, String>>> convertListToMap(List<String> serialNoPlusColumn) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(serialNoPlusColumn)) {
            return null;
        }
        Map<String, List<Pair<String, String>>> resultMap = new HashMap<>();
        // Only the first two key parts are used: serial number S1, invoice seq 2, bill 100 and
        // line U9 joined by SPLIT become S1 mapped to the pair (2, ""). Keys with fewer than four
        // parts are skipped, and the right side stays empty because the withdraw path reads only
        // the seq.
        for (String str : serialNoPlusColumn) {
            String[] parts = str.split(SPLIT);
            if (parts.length < 4) {
                continue;
            }
            for (int i = 0; i < 1; i++) {
                String key = parts[i];
                //发票行号
                String value = parts[i + 1];

                List<Pair<String, String>> valueList = resultMap.get(key);

                if (valueList == null) {
                    valueList = new ArrayList<>();
                    resultMap.put(key, valueList);
                }

                Pair<String, String> pair = Pair.of(value, "");
                valueList.add(pair);
            }
        }
        return resultMap;
    }

    /**
     * 生成匹配单关联关系表明细
     *
     * @param invoice               发票
     * @param serialNoToColumnsMap  发票对应的匹配数据
     * @param relationMap           已存在的匹配关系
     * @return
     */
    public static List<DynamicObject> saveMatchRelationStatus(DynamicObject invoice,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap,
            Map<String, JSONObject> relationMap, Map<String, List<String>> instockNoToColumnsMap,
            BigDecimal finalMatchDegree) {

        // 发票
        String serialNo = invoice.getString("serial_no");
        String invoiceNo = invoice.getString("invoice_no");
        // serialNoToColumnsMap must hold this invoice's serial number, as buildMapInvoice builds
        // it.
        List<Pair<String, String>> columnPair = serialNoToColumnsMap.get(serialNo);
        List<String> columns = columnPair.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());
        // columnMap 用于存储 left 和 right 的对应关系
        Map<String, String> columnMap = columnPair.stream()
                .collect(Collectors.toMap(
                        Pair::getLeft,
                        Pair::getRight,
                        (existing, replacement) -> replacement,
                        LinkedHashMap::new));

        List<String> serialNoPlusColumns = new ArrayList<>(8);
        for (String column : columns) {
            serialNoPlusColumns.add(serialNo + SPLIT + column);
        }

        // 入库单
        List<String> instockNoPlusColumns = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : instockNoToColumnsMap.entrySet()) {
            String key = entry.getKey();
            List<String> rows = entry.getValue();
            for (String row : rows) {
                instockNoPlusColumns.add(key + SPLIT + row);
            }
        }

        // 匹配关系的数据
        List<DynamicObject> matchRelationsObjects = new ArrayList<>(8);
        for (String serialNoPlusColumn : serialNoPlusColumns) {
            for (String instockNoPlusColumn : instockNoPlusColumns) {
                JSONObject relation = relationMap.get(serialNoPlusColumn + SPLIT + instockNoPlusColumn);
                // The parts are serial number, invoice seq, bill id and instock line id; the bill
                // id must parse as a long.
                String[] parts = (serialNoPlusColumn + SPLIT + instockNoPlusColumn).trim().split(SPLIT);
                // showSeq is the column value paired with the seq; with a repeated seq, the later
                // column wins.
                String showSeq = columnMap.get(parts[1]);

                // 匹配关系不存在则新建，存在则抛出异常回滚
                DynamicObject matchRelation = null;
                if (relation == null) {
                    matchRelation = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_relation");
                    matchRelation.set("materialid", parts[3]);
                    matchRelation.set("billid", Long.parseLong(parts[2]));
                    matchRelation.set("invoice_seq", parts[1]);
                    matchRelation.set("serial_no", parts[0]);
                    matchRelation.set("match_degree", finalMatchDegree);
                    matchRelation.set("match_type", "1");
                    matchRelation.set("show_seq", showSeq);
                    // Both time stamps take the moment the relation is built.
                    matchRelation.set("match_time", new Date());
                    matchRelation.set("update_time", new Date());
                    matchRelationsObjects.add(matchRelation);
                } else {
                    // 如果存在，则直接回滚并抛出异常提示
                    throw new MsgException(String.format(
                            ResManager.loadKDString("发票明细%1$s已经存在匹配关系，请撤销匹配后再进行操作。",
                                    "BillMatchService_52",
                                    "imc-rim-formplugin"),
                            invoiceNo + " " + showSeq));
                }
            }
        }
        return matchRelationsObjects;
    }

    /**
     * 保存发票匹配状态
     *
     * @param invoiceOrInstock 发票DynamicObject
     * @param serialNoToColumnsMap  发票与列的对应关系
     * @param type             操作类型SAVE or WITHDRAW
     */
    public static Map<String, List<DynamicObject>> saveMatchStatusInvoice(DynamicObject invoiceOrInstock,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap, String type,
            Map<String, DynamicObject> detailMap) {
        DynamicObjectCollection items = null;
        String identifier = null;
        DynamicObject invoiceSubTable = null;
        Map<String, List<DynamicObject>> invoiceSubAndMain = new HashMap<>(8);
        List<DynamicObject> matchedInvoiceObjects = new ArrayList<>(8);
        List<DynamicObject> matchedInvoiceSubObjects = new ArrayList<>(8);
        // Reads the sub table from detailMap by serial number; if none was loaded, null is
        // returned and the invoice is skipped.
        identifier = invoiceOrInstock.getString("serial_no");

        invoiceSubTable = detailMap.get(identifier);

        if (invoiceSubTable == null) {
            return null;
        }

        items = (DynamicObjectCollection) invoiceSubTable.get("items");
        // 获取明细行的展示行号和折扣行标识
        Map<Integer, Pair<Integer, String>> showSeqAndDiscount = BillMatchRuleUtil.getShowSeqAndDiscount(items);
        if (items != null && !items.isEmpty()) {
            // 获取本次匹配的发票行号
            List<Pair<String, String>> columnPair = serialNoToColumnsMap.get(identifier);
            // The lines chosen for this operation are given by their seqs; the invoice's serial
            // number must be a key of serialNoToColumnsMap.
            List<String> columns = columnPair.stream()
                    .map(Pair::getLeft)
                    .collect(Collectors.toList());
            int count = 0;
            int matched = 0;
            for (DynamicObject item : items) {
                if (item == null) {
                    continue;
                }
                String column = item.getString("seq");

                Pair<Integer, String> pair = showSeqAndDiscount.get(Integer.parseInt(column));
                // Discount lines (flag "1") are neither changed nor counted, so the header status
                // depends only on the other lines.
                if (!"1".equals(pair.getRight())) {
                    if (columns.contains(column)) {
                        item.set("line_match_status", MATCHED);
                        // A withdraw first marks the line "3" and then overwrites it with "4"
                        // once the line has no relation left. This leaves the line counted as
                        // unmatched.
                        if (WITHDRAW.equals(type) && !QueryServiceHelper.exists("rim_bill_match_relation", new QFilter[]{
                                new QFilter("serial_no", "=", identifier), new QFilter("invoice_seq", "=", column)})) {
                            item.set("line_match_status", WITHDRAWMATCHED);
                        }
                    }
                    // Counts over every non-discount line, not only the chosen ones, so the header
                    // reflects the whole invoice.
                    if (!MATCHED.equals(item.getString("line_match_status"))) {
                        count++;
                    } else {
                        matched++;
                    }
                }
            }
            //含有折扣行的处理，折扣行一直是已匹配，而这张销货清单还有一行未匹配，需要展示未匹配，直到所有明细均为已匹配。
            if (count == 0) {
                invoiceOrInstock.set("match_status", MATCHED);
            }
            // A withdraw sets the header to "4" once no line of the invoice remains matched.
            if (WITHDRAW.equals(type) && matched == 0) {
                invoiceOrInstock.set("match_status", WITHDRAWMATCHED);
            }
            // Header and sub table are both returned so saveMatchRelation can update each kind in
            // one batch.
            matchedInvoiceSubObjects.add(invoiceSubTable);
            matchedInvoiceObjects.add(invoiceOrInstock);
            invoiceSubAndMain.put("main", matchedInvoiceObjects);
            invoiceSubAndMain.put("sub", matchedInvoiceSubObjects);
            return invoiceSubAndMain;
        }
        return null;
    }

    /**
     * 保存入库单匹配状态
     *
     * @param invoiceOrInstock 入库单DynamicObject
     * @param billNoToColumnsMap 入库单与列的对应关系
     * @param type 操作类型SAVE or WITHDRAW
     */
    public static Map<String, List<DynamicObject>> saveMatchStatusInstock(DynamicObject invoiceOrInstock,
            Map<String, List<String>> billNoToColumnsMap, String type) {
        DynamicObjectCollection items = null;
        String identifier = null;
        Map<String, List<DynamicObject>> invoiceSubAndMain = new HashMap<>(8);
        List<DynamicObject> matchedInvoiceObjects = new ArrayList<>(8);
        // Bills are keyed by id in billNoToColumnsMap, which must hold this bill's id.
        identifier = invoiceOrInstock.getString("id");

        items = (DynamicObjectCollection) invoiceOrInstock.get("items");
        if (items != null && !items.isEmpty()) {
            List<String> columns = billNoToColumnsMap.get(identifier);
            int count = 0;
            int matched = 0;

            for (DynamicObject item : items) {
                if (item == null) {
                    continue;
                }
                // Unlike invoice lines, a withdrawn instock line goes straight to WITHDRAWMATCHED
                // without checking for other relations, and no line is exempt from the counts.
                String column = item.getString("uniqueid");
                if (columns.contains(column)) {
                    item.set("line_match_status", MATCHED);
                    if (WITHDRAW.equals(type)) {
                        item.set("line_match_status", WITHDRAWMATCHED);
                    }
                }
                if (!MATCHED.equals(item.getString("line_match_status"))) {
                    count++;
                } else {
                    matched++;
                }
            }

            // Three lines with two chosen on save leave count 1, so the header keeps its status;
            // withdrawing the only matched line gives matched 0 and a WITHDRAWMATCHED header.
            if (count == 0) {
                invoiceOrInstock.set("match_status", MATCHED);
            }
            if (WITHDRAW.equals(type) && matched == 0) {
                invoiceOrInstock.set("match_status", WITHDRAWMATCHED);
            }

            matchedInvoiceObjects.add(invoiceOrInstock);
            invoiceSubAndMain.put("instock", matchedInvoiceObjects);
            return invoiceSubAndMain;
        }
        return null;
    }

    /**
     * 保存发票或入库单锁
     *
     * @param instockOrInvoice 发票/入库单
     * @param type             INSTOCK/INVOICE
     */
    public static String getLockKey(DynamicObject instockOrInvoice, String type) {
        // An instock (INSTOCK, "2") gets the key billno + "_" + system.
        // INVOICE is "1", so an invoice gets serial_no + invoice_no with no separator.
        if (INSTOCK.equals(type)) {
            return instockOrInvoice.getString("billno") + "_" + instockOrInvoice.getString("system");
        } else {
            return instockOrInvoice.getString("serial_no") + instockOrInvoice.getString("invoice_no");
        }
    }

   /**
   * 构建入库单与列的对应关系
   * @param invoicesData 保存匹配的入库单数据
   * @param billNoToColumnsMap 入库单与列的对应关系
   * @param billNoList 入库单ID列表
   */
    public static void buildMapInstock(JSONArray invoicesData, Map<String, List<String>> billNoToColumnsMap,
            List<Long> billNoList) {
        // The array is the instock data of saveMatch despite the parameter name. Each bill's
        // instockBillId is parsed to a long for the id list, and its items' itemId values become
        // the line ids; a repeated bill id replaces the earlier lines in the map but appears twice
        // in the list.
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject obj = invoicesData.getJSONObject(i);
            String instockBillId = obj.getString("instockBillId");
            billNoList.add(Long.parseLong(instockBillId));

            JSONArray items = obj.getJSONArray("items");
            List<String> columns = new ArrayList<>(8);
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                columns.add(item.getString("itemId"));
            }
            billNoToColumnsMap.put(instockBillId, columns);
        }
    }

    /**
     * 构建发票明细与列的对应关系
     *
     * @param invoicesData        保存匹配发票数据
     * @param serialNoToColumnsMap 发票明细与列的对应关系
     * @param serialNoList        发票流水号列表
     */
    public static void buildMapInvoice(JSONArray invoicesData,
            Map<String, List<Pair<String, String>>> serialNoToColumnsMap, List<String> serialNoList) {
        // Each invoice's items become (itemId, column) pairs, which in data built by
        // makeUpInvoiceData are the line seq and its display number. A repeated serial number is
        // listed twice, but the map keeps only its later lines.
        for (int i = 0; i < invoicesData.size(); i++) {
            JSONObject obj = invoicesData.getJSONObject(i);
            String serialNo = obj.getString("serialNo");
            serialNoList.add(serialNo);

            JSONArray items = obj.getJSONArray("items");
            List<Pair<String, String>> columns = new ArrayList<>(8);
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                columns.add(Pair.of(item.getString("itemId"), item.getString("column")));
            }
            serialNoToColumnsMap.put(serialNo, columns);
        }
    }

    /**
     * Opens the rim_bill_match_handle dialog with the data, match rule and common parameters,
     * passing handMatchCallBack as the callback id; the title is manual matching only when the
     * data type is match, and the result view title otherwise.
     */
    public static void openHandMatchPage(JSONObject pushDataHandMatch, JSONObject commonParam, String supplierId,
            AbstractFormPlugin plugin) {
        // 参数封装
        Map<String, Object> map = new HashMap<>(2);
        map.put("data", pushDataHandMatch);
        map.put("matchRule", supplierId);
        map.put("commonParam", commonParam);
        // 弹框展示结果
        String tipMsg = ResManager.loadKDString("匹配结果查看",
                "BillMatchService_5",
                "imc-rim-formplugin");
        if ("match".equals(pushDataHandMatch.getString("type"))) {
            tipMsg = ResManager.loadKDString("手工匹配", "StartMatchPlugin_0", "imc-rim-formplugin");
        }
        ViewUtil.openDialog(plugin, tipMsg, map, "rim_bill_match_handle", "handMatchCallBack");
    }

    /**
     * 转换成入库日期
     *
     * @param matchRule 匹配规则
     */
    public static String getInstockDate(DynamicObject matchRule) {
        // A custom range gives the start and end dates as yyyy-MM-dd joined by a hyphen, and any
        // other code gives the name of its DateRangeEnum entry; a custom range needs both dates
        // set, since convertDate requires a date.
        String storDate = matchRule.getString("store_date");
        if (DateRangeEnum.CUSTOMIZE.getCode().equals(storDate)) {
            String startDate = convertDate((Date) matchRule.get("store_start_date"));
            String endDate = convertDate((Date) matchRule.get("store_end_date"));
            return startDate + "-" + endDate;
        }
        return DateRangeEnum.fromCode(storDate).getName();
    }

    /**
     * Formats a date as yyyy-MM-dd in the server's default time zone; the date must not be null.
     */
    private static String convertDate(Date date) {
        LocalDate localDate = date.toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();
        return formatter.format(localDate);
    }

    /**
     *  撤销匹配确认的交互框
     *
     * @param plugin 窗口组件
     */
    public static void withdrawConfirmNotify(AbstractFormPlugin plugin, String type) {
        // The Yes and No buttons are relabeled as confirm and cancel, and the answer returns to
        // the plugin through a confirm callback whose id is type.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                "BillMatchService_10",
                "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
                "BillMatchService_9",
                "imc-rim-formplugin"));
        plugin.getView().showConfirm(
                ResManager.loadKDString("是否确认撤销匹配？", "BillMatchService_8", "imc-rim-formplugin"),
                "",
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(type),
                btnNameMaps);
    }

    /**
     * Adds three groups of localized labels for the matching page, covering supplier, invoice and
     * instock columns; a null data leaves nothing set. Some keys in different groups share
     * resource ids, such as the row number and quantity labels.
     */
    public static void setShowTitleInfo(JSONObject data) {
        JSONObject supplierFieldInfo = new JSONObject();
        supplierFieldInfo.put("supplierInfo", ResManager.loadKDString("供应商信息",
                "BillMatchService_11",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("name", ResManager.loadKDString("名称",
                "BillMatchService_12",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("number", ResManager.loadKDString("编码",
                "BillMatchService_13",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("invoiceTotalNumName", ResManager.loadKDString("发票数量",
                "BillMatchService_45",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("noDataNotification", ResManager.loadKDString("暂无匹配成功的入库单信息，可选择发票进行手工匹配",
                "BillMatchService_46",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("expand", ResManager.loadKDString("展开",
                "BillMatchService_49",
                "imc-rim-formplugin"));
        supplierFieldInfo.put("fold", ResManager.loadKDString("收起",
                "BillMatchService_50",
                "imc-rim-formplugin"));

        JSONObject invoiceFieldInfo = new JSONObject();
        invoiceFieldInfo.put("invoiceInfo", ResManager.loadKDString("发票信息",
                "BillMatchService_14",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("invoiceNoName", ResManager.loadKDString("发票号码",
                "BillMatchService_15",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("matchDegreeName", ResManager.loadKDString("匹配度",
                "BillMatchService_16",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("invoiceDateName", ResManager.loadKDString("开票日期",
                "BillMatchService_17",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("rowName", ResManager.loadKDString("行号",
                "BillMatchService_18",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("projectName", ResManager.loadKDString("项目名称",
                "BillMatchService_19",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("numName", ResManager.loadKDString("数量",
                "BillMatchService_20",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("unitName", ResManager.loadKDString("单位",
                "BillMatchService_21",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("unitPriceName", ResManager.loadKDString("单价",
                "BillMatchService_22",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("detailAmonutName", ResManager.loadKDString("不含税金额",
                "BillMatchService_23",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("TotalNumName", ResManager.loadKDString("总数量",
                "BillMatchService_24",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("TotalAmountName", ResManager.loadKDString("总金额",
                "BillMatchService_25",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("numTotalName", ResManager.loadKDString("数量合计",
                "BillMatchService_26",
                "imc-rim-formplugin"));
        invoiceFieldInfo.put("amountTotalName", ResManager.loadKDString("金额合计",
                "BillMatchService_27",
                "imc-rim-formplugin"));

        JSONObject instockFieldInfo = new JSONObject();
        instockFieldInfo.put("instockInfo", ResManager.loadKDString("入库单信息",
                "BillMatchService_28",
                "imc-rim-formplugin"));
        instockFieldInfo.put("instockNoName", ResManager.loadKDString("入库单号",
                "BillMatchService_29",
                "imc-rim-formplugin"));
        instockFieldInfo.put("instockDateName", ResManager.loadKDString("入库日期",
                "BillMatchService_30",
                "imc-rim-formplugin"));
        instockFieldInfo.put("matchDegreeName", ResManager.loadKDString("匹配度",
                "BillMatchService_16",
                "imc-rim-formplugin"));
        instockFieldInfo.put("rowName", ResManager.loadKDString("行号",
                "BillMatchService_18",
                "imc-rim-formplugin"));
        instockFieldInfo.put("orderIdRowName", ResManager.loadKDString("订单号/行",
                "BillMatchService_31",
                "imc-rim-formplugin"));
        instockFieldInfo.put("materialIdName", ResManager.loadKDString("物料编码",
                "BillMatchService_32",
                "imc-rim-formplugin"));
        instockFieldInfo.put("materialNameName", ResManager.loadKDString("物料名称",
                "BillMatchService_33",
                "imc-rim-formplugin"));
        instockFieldInfo.put("numName", ResManager.loadKDString("数量",
                "BillMatchService_20",
                "imc-rim-formplugin"));
        instockFieldInfo.put("unitName", ResManager.loadKDString("单位",
                "BillMatchService_21",
                "imc-rim-formplugin"));
        instockFieldInfo.put("detailAmonutName", ResManager.loadKDString("不含税金额",
                "BillMatchService_51",
                "imc-rim-formplugin"));
        instockFieldInfo.put("matchedInvoiceNoAndRow", ResManager.loadKDString("匹配发票号/行",
                "BillMatchService_34",
                "imc-rim-formplugin"));
        instockFieldInfo.put("TotalNumName", ResManager.loadKDString("总数量",
                "BillMatchService_24",
                "imc-rim-formplugin"));
        instockFieldInfo.put("TotalAmountName", ResManager.loadKDString("总金额",
                "BillMatchService_25",
                "imc-rim-formplugin"));
        instockFieldInfo.put("unmatchedInstockName", ResManager.loadKDString("待匹配入库单",
                "BillMatchService_35",
                "imc-rim-formplugin"));
        instockFieldInfo.put("queryInstockName", ResManager.loadKDString("查询订单号或入库单号或物料名称",
                "BillMatchService_36",
                "imc-rim-formplugin"));
        instockFieldInfo.put("numTotalName", ResManager.loadKDString("数量合计",
                "BillMatchService_26",
                "imc-rim-formplugin"));
        instockFieldInfo.put("amountTotalName", ResManager.loadKDString("金额合计",
                "BillMatchService_27",
                "imc-rim-formplugin"));
        instockFieldInfo.put("orderIdName", ResManager.loadKDString("订单号",
                "BillMatchService_47",
                "imc-rim-formplugin"));
        instockFieldInfo.put("unitPriceName", ResManager.loadKDString("单价",
                "BillMatchService_22",
                "imc-rim-formplugin"));
        if (data != null) {
            data.put("supplierFieldInfo", supplierFieldInfo);
            data.put("invoiceFieldInfo", invoiceFieldInfo);
            data.put("instockFieldInfo", instockFieldInfo);
        }
    }

}
