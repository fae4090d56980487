/*
 * Copies voucher details from the ledger side onto the selected invoices when the type is
 * "update_vouch". operate() checks the selection and organisation permission, then fetches the
 * entity names allowed to build vouchers. It requires every invoice to carry both an expense
 * number and a voucher number, and passes serial-to-expense pairs to validateBill. validateBill
 * turns the expense relations into single-key JSON objects (entity id to expense id). updateVouch
 * groups those by entity, asks the ledger service which bills have vouchers, saves each voucher
 * through saveVoucher, and reports bills with no voucher or a failed save.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UpdateVouchService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(UpdateVouchService.class);

    /**
     * The type is compared with "update_vouch" in operate(); the plugin supplies the view for
     * notifications and the "billlistap" list control.
     */
    public UpdateVouchService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The parent operation runs before the type check, so it runs for every type, not only
        // "update_vouch".
        super.operate();

        if ("update_vouch".equals(type)) {
            // The cast requires the plugin to be a list plugin; any other form plugin throws
            // ClassCastException here.
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[] {qFilter});
            // Organisation ids keep duplicates, so three selected invoices of one organisation
            // give a list of three equal ids for the permission check.
            long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
            List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
            Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, collect);
            // When the right side is false, the left side may hold a message, which is shown at
            // the else branch only if it is non-empty.
            if (permissionPair.getRight()) {

                Set<String> vouchBill = null;
                try {
                    // A failing remote call is only logged and leaves vouchBill null, which the
                    // next check turns into a tip and an early return.
                    vouchBill = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getCanBuildVoucherBillNames");
                } catch (Exception e) {
                    LOGGER.info("DapQueryDataService getCanBuildVoucherBillNames error:", e);
                }
                LOGGER.info("查询允许生成凭证的单据类型集合为:{}", vouchBill);
                if (vouchBill == null) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("未找到允许生成凭证实体单据集合。", "UpdateVouchService_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }

                // Maps invoice number to expense number and is used only to build the
                // missing-voucher tip; a repeated invoice number keeps the last expense number.
                Map<String, String> invoiceBillsMap = new HashMap<>(8);

                Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
                // The full entity is loaded because expense_num, vouch_no and serial_no are not in
                // the light query above.
                DynamicObject[] mainInvoices = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("rim_invoice"));
                Map<String, String> targetMaps = Maps.newHashMap();
                Set<String> tips = new HashSet<>(8);
                for (DynamicObject mainInvoice : mainInvoices) {
                    String expenseNo = mainInvoice.getString("expense_num");
                    String vouchNo = mainInvoice.getString("vouch_no");
                    // A single invoice missing either value blocks the whole batch; its invoice
                    // number is collected for the tip shown below.
                    if (StringUtils.isEmpty(expenseNo) || StringUtils.isEmpty(vouchNo)) {
                        tips.add(mainInvoice.getString("invoice_no"));
                    } else {
                        // The expense number may be a comma-separated list, which validateBill
                        // splits; the key is the invoice serial number.
                        targetMaps.put(mainInvoice.getString("serial_no"), expenseNo);
                        invoiceBillsMap.put(mainInvoice.getString("invoice_no"), expenseNo);
                    }
                }

                if (!tips.isEmpty()) {
                    plugin.getView().showTipNotification(
                            String.format(ResManager.loadKDString("所选发票中有未关联单据或凭证数据，请检查后重试： %1$s。", "UpdateVouchService_1", "imc-rim-formplugin", new Object[0]),
                                    tips.toString()), 2000);
                    return;
                }

                Pair<JSONArray, Boolean> validateResult = this.validateBill(targetMaps, vouchBill);
                if (!validateResult.getRight()) {
                    plugin.getView().showTipNotification(
                            String.format(ResManager.loadKDString("所选发票中有外部单据或外部凭证关联，请检查后重试。", "UpdateVouchService_2", "imc-rim-formplugin", new Object[0]),
                                    tips.toString()), 2000);
                    return;
                }
                // true makes updateVouch show its own notifications; the list is cleared and
                // refreshed afterwards whatever those report.
                this.updateVouch(validateResult.getLeft(), invoiceBillsMap, true);
                BillList billlist = plugin.getControl("billlistap");
                //清除列表选中缓存
                billlist.clearSelection();
                //刷新列表数据
                billlist.refresh();
            } else {
                if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
            }
        }
    }

    /**
     * 调用总账接口更新凭证信息
     * 
     * @param billInfos 单据信息
     * @param isPlugin 是否是界面插件调用
     */
    public void updateVouch(JSONArray billInfos, Map<String, String> invoiceBillsMap, boolean isPlugin) {
        // 存在多单，其中有凭证信息未更新的单据
        Set<String> failBillNos = new HashSet<>(8);
        // Each array element is a JSON object with one key, the entity id, mapped to an expense
        // id. Flattening and grouping gives entity to id set, e.g. [{A:1},{A:2},{B:3}] becomes
        // {A:[1,2], B:[3]}, and duplicate ids collapse.
        Map<String, Set<String>> entityExpenseMap = billInfos.stream().map(JSONObject.class::cast)
                .flatMap(jsonObject -> jsonObject.keySet().stream().map(key -> new AbstractMap.SimpleEntry<>(key, jsonObject.getString(key))))
                .collect(Collectors.groupingBy(AbstractMap.SimpleEntry::getKey, Collectors.mapping(AbstractMap.SimpleEntry::getValue, Collectors.toSet())));

        // Collects bill ids, as strings, for which the ledger service returned no voucher.
        Set<String> emptyResultBills = new HashSet<>(8);
        for (Map.Entry<String, Set<String>> map : entityExpenseMap.entrySet()) {
            try {
                Set<String> billIds = map.getValue();

                try {
                    // Strips an "entity_" prefix, e.g. key "A" turns "A_15" into "15"; if
                    // stripping throws, the unstripped set is kept and logged.
                    billIds = billIds.stream().map(str -> str.startsWith((map.getKey() + "_")) ? str.substring(map.getKey().length() + 1) : str).collect(Collectors.toSet());
                } catch (Exception e) {
                    LOGGER.info("存在单据id加了entity前缀的，去掉前缀 error：{}", e);
                }

                // 传入参数，单据id
                Set<Long> queryFilter = billIds.stream().map(Long::valueOf).collect(Collectors.toSet());
                // 凭证集合，key为单据id，value为单据关联的凭证集合
                LOGGER.info("调用总账微服务获取凭证接口参数：{}, {}", map.getKey(), queryFilter);
                // The service returns bill id to voucher ids; a non-numeric bill id has already
                // thrown in Long.valueOf and lands in the outer catch.
                Map<Long, Set<Long>> result =
                        (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getVoucherInfofromBill", new Object[] {map.getKey(), queryFilter});
                LOGGER.info("调用总账微服务获取凭证接口结果：{}", result);
                // A null or empty result marks every bill of this entity as having no voucher.
                if (result == null || result.isEmpty()) {
                    // 结果为空，单据未关联凭证信息
                    emptyResultBills.addAll(billIds);
                } else {
                    // 查询的单据中没有凭证的
                    queryFilter.stream().filter(id -> !result.containsKey(id)).forEach(id -> emptyResultBills.add(id + ""));
                    // The voucher ids in the result are not read; vouchers are instead fetched
                    // from ai_bizvoucher by source bill id and entity name.
                    for (Map.Entry<Long, Set<Long>> voucherBill : result.entrySet()) {
                        Long billId = voucherBill.getKey();
                        QFilter idFilter = new QFilter("sourcebillid", "=", billId);
                        QFilter typeFilter = new QFilter("sourcebill", "=", map.getKey());
                        DynamicObjectCollection aiBizvouchers =
                                QueryServiceHelper.query("ai_bizvoucher", MetadataUtil.getFields("ai_bizvoucher"), new QFilter[] {idFilter, typeFilter});
                        for (DynamicObject voucher : aiBizvouchers) {
                            // 保存凭证信息到发票上
                            boolean successFlag = this.saveVoucher(voucher, voucherBill.getKey());
                            // A bill with several failing vouchers is recorded once because
                            // failBillNos is a set; getBillNo yields an empty string if the
                            // expense is not found.
                            if (!successFlag) {
                                // 当前单据凭证未更新成功
                                failBillNos.add(this.getBillNo(voucherBill.getKey()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in one entity group stops the whole method: later groups are
                // skipped, saves already done stay, and only the plugin caller sees an error.
                if (isPlugin) {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3", "imc-rim-formplugin", new Object[0]));
                }
                LOGGER.info("获取凭证接口出错:", e);
                return;
            }

        }

        LOGGER.info("单据未在总账查询到凭证信息：{}", emptyResultBills);
        // Callers passing false get no notifications; the outcome is only logged.
        if (isPlugin) {
            // 界面调用
            if (!emptyResultBills.isEmpty()) {
                // 存在关联单据为查询到凭证信息的发票
                String invoiceTips = getInvoiceTips(emptyResultBills, invoiceBillsMap);
                // A non-empty missing-voucher tip returns early, so failed saves are not reported
                // in that case.
                if (!StringUtils.isEmpty(invoiceTips)) {
                    plugin.getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("发票： %1$s，未查询到单据关联的凭证信息。", "UpdateVouchService_6", "imc-rim-formplugin", new Object[0]), invoiceTips), 3000);
                    return;
                }
            }

            if (failBillNos.isEmpty()) {
                // 没有单据凭证信息未更新成功
                LOGGER.info("操作成功");
                plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin", new Object[0]), 3000);
            } else {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("存在凭证更新失败单据： %1$s。", "UpdateVouchService_3", "imc-rim-formplugin", new Object[0]), failBillNos.toString()),
                        2000);
            }
        }
    }

    /**
     * 组装发票提示
     * 
     * @param emptyResultBills 未关联凭证信息的单据id
     * @param invoiceBillsMap 发票与单据的映射关系
     */
    private String getInvoiceTips(Set<String> emptyResultBills, Map<String, String> invoiceBillsMap) {
        // Translates bill ids to expense numbers and lists invoices whose expense numbers all lack
        // vouchers, e.g. N1 mapped to "E1,E2" is listed only if both E1 and E2 are missing, giving
        // "N1" or "N1,N2".
        LOGGER.info("发票号码-单据编号组合：{}", invoiceBillsMap);
        DynamicObjectCollection emptyBillNos =
                QueryServiceHelper.query("rim_expense", "expense_num", new QFilter[] {new QFilter("expense_id", "in", emptyResultBills)});
        // No matching expense rows yields an empty string, which the caller treats as no tip.
        if (CollectionUtils.isEmpty(emptyBillNos)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        List<String> emptyBills = emptyBillNos.stream().map(s -> s.getString("expense_num")).collect(Collectors.toList());
        for (Map.Entry<String, String> entry : invoiceBillsMap.entrySet()) {
            String invoiceNo = entry.getKey();
            String expenseNo = entry.getValue();
            if (expenseNo.contains(",")) {
                String[] expenseNos = expenseNo.split(",");
                if (emptyBills.containsAll(Arrays.asList(expenseNos))) {
                    sb.append(invoiceNo).append(",");
                }
            } else {

                if (emptyBills.contains(expenseNo)) {
                    sb.append(invoiceNo).append(",");
                }
            }

        }

        if (!StringUtils.isEmpty(sb.toString())) {
            // Drops the trailing comma left by the append loop.
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }

    /**
     * 根据id获取单据编号
     * 
     * @param key 单据id
     * @return 单据编号
     */
    private String getBillNo(Long key) {
        // The id is compared as a string; an unknown id returns an empty string rather than null.
        DynamicObject object = QueryServiceHelper.queryOne("rim_expense", "expense_num", new QFilter[] {new QFilter("expense_id", "=", key + "")});
        if (object != null) {
            return object.getString("expense_num");
        }
        return "";
    }

    /**
     * 保存凭证信息到发票上
     * 
     * @param row 凭证查询结果
     * @param billId 单据id
     */
    private boolean saveVoucher(DynamicObject row, Long billId) {
        // Builds the voucher payload for one bill: the voucher id, the voucher number when the
        // gl_voucher row exists, two formatted dates and a resource code. Success means a non-null
        // result whose errcode is "0000".
        JSONObject voucherInfo = new JSONObject();
        voucherInfo.put("vouchId", row.get("glvoucherid"));

        DynamicObject glVoucher = QueryServiceHelper.queryOne("gl_voucher", MetadataUtil.getFields("gl_voucher"), new QFilter[] {new QFilter("id", "=", row.get("glvoucherid"))});
        if (glVoucher != null) {
            voucherInfo.put("vouchNo", glVoucher.get("billno"));
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // A null bizdate or bookeddate makes format throw, which reaches the catch in updateVouch.
        voucherInfo.put("businessDate", formatter.format(row.getDate("bizdate")));
        voucherInfo.put("accountDate", formatter.format(row.getDate("bookeddate")));

        voucherInfo.put("resource", "4");
        JSONArray expenseIdArray = new JSONArray();
        expenseIdArray.add(billId);
        Map<String, Object> param = Maps.newHashMap();
        param.put("expenseIdArray", expenseIdArray);
        param.put("voucherInfo", voucherInfo);
        AbstractFpzsService service = AbstractFpzsService.newInstance();
        Map<String, Object> result = service.saveVoucher(param);
        if (result != null && "0000".equals(result.get("errcode"))) {
            return true;
        }
        return false;
    }

    /**
     * 交易单据校验，校验关联单据是否允许生成凭证
     */
    private Pair<JSONArray, Boolean> validateBill(Map<String, String> targetMaps, Set<String> vouchBill) {
        // An empty map fails validation with no array.
        if (targetMaps.isEmpty()) {
            return Pair.of(null, false);
        }
        JSONArray result = new JSONArray();

        for (Map.Entry<String, String> entry : targetMaps.entrySet()) {
            String expenseNo = entry.getValue();
            // size counts the expense numbers of one serial, e.g. "E1,E2" gives size 2 and an "in"
            // filter.
            int size = 1;
            QFilter filter;
            if (expenseNo.contains(",")) {
                String[] expenseNos = expenseNo.split(",");
                filter = new QFilter("expense_num", "in", Arrays.asList(expenseNos));
                size = expenseNos.length;
            } else {
                filter = new QFilter("expense_num", "=", expenseNo);
            }

            // The serial filter limits the relations to those of this invoice.
            QFilter serialFilter = new QFilter("serial_no", "=", entry.getKey());

            DynamicObjectCollection query =
                    QueryServiceHelper.query("rim_expense_relation", MetadataUtil.getFields("rim_expense_relation"), new QFilter[] {filter, serialFilter});

            int falseNum = 0;
            for (DynamicObject obj : query) {
                JSONObject billInfo = new JSONObject();
                String entityId = obj.getString("entityid");

                // With one expense number, a single relation whose entity is not allowed fails the
                // whole validation.
                if (size == 1 && !vouchBill.contains(entityId)) {
                    // 存在不可生成凭证单据
                    return Pair.of(null, false);
                }

                // With several expense numbers, disallowed relations are counted and skipped;
                // validation fails only if the count reaches size.
                if (size > 1 && !vouchBill.contains(entityId)) {
                    falseNum++;
                    continue;
                }

                // Stores one allowed relation as a single-key object, the shape updateVouch groups
                // on.
                billInfo.put(obj.getString("entityid"), obj.getString("expense_id"));
                result.add(billInfo);
            }

            // If no relation rows match, falseNum stays 0 and the serial passes without adding any
            // entry.
            if (falseNum == size) {
                return Pair.of(null, false);
            }
        }

        // Success may carry an empty array, in which case updateVouch processes no groups.
        return Pair.of(result, true);

    }

}
