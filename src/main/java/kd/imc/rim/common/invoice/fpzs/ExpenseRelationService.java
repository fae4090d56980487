/*
 * Reads and maintains links between invoices and expense forms in rim_expense_relation. The query
 * methods build a filter and return serial numbers or relation rows as maps. The delete and status
 * methods change existing links, and callBackToAWS reports a status to the cloud expense callback.
 * saveExpenseInfo validates its input, logs the change, adds or updates links, and then refreshes
 * the invoice main table.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票与报销单的关联关系（rim_expense_relation：报销单id、报销单号、发票流水号、报销状态、创建时间）
 */
public class ExpenseRelationService {

    private static final Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);

    private static final String ENTITY = "rim_expense_relation";

    /**
     * The three serial-number lookups differ only in their filter. Each returns one map per
     * relation row, so an invoice linked twice appears twice.
     */
    public List<Map<String, Object>> querySerialNoByExpenseNums(List<String> expenseNums) {
        return querySerialNos(new QFilter("expense_num", "in", expenseNums));
    }

    public List<Map<String, Object>> querySerialNoByExpenseNum(String expenseNum) {
        return querySerialNos(new QFilter("expense_num", "=", expenseNum));
    }

    public List<Map<String, Object>> querySerialNoByExpenseId(String expenseId) {
        return querySerialNos(new QFilter("expense_id", "=", expenseId));
    }

    private List<Map<String, Object>> querySerialNos(QFilter filter) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Only serial_no is read, and each row becomes a one-entry map keyed serial_no.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "serial_no", new QFilter[]{filter})) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("serial_no", row.getString("serial_no"));
            list.add(map);
        }
        return list;
    }

    /**
     * 发票的关联报销单（按创建时间），报销单号不为空时只取这些单号（逗号分隔）的关联；创建时间为 yyyy-MM-dd HH:mm:ss 文本
     */
    public List<Map<String, Object>> queryExpenseRelationData(String expenseNum, String serialNo) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("serial_no", "=", serialNo));
        // A blank expense number means no number filter. Otherwise the comma list, such as "A,B",
        // becomes an in filter.
        if (!StringUtils.isBlank(expenseNum)) {
            filters.add(new QFilter("expense_num", "in", CommonUtils.getMultiValues(expenseNum)));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "status,expense_id,expense_num,create_time",
                filters.toArray(new QFilter[0]), "create_time")) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("status", row.getString("status"));
            map.put("expense_id", row.getString("expense_id"));
            map.put("expense_num", row.getString("expense_num"));
            // A null create time stays null instead of being formatted.
            map.put("create_time", row.getDate("create_time") == null ? null
                    : DateUtils.format(row.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            list.add(map);
        }
        return list;
    }

    /**
     * 删除关联：两个列表按下标成对（第i张发票与第i个报销单）
     */
    public void deleteBySerialNoAndExpenseId(List<String> serialNos, List<String> expenseIds) {
        int count = 0;
        for (int i = 0; i < serialNos.size(); i++) {
            // When expenseIds is shorter than serialNos, the extra serial numbers are filtered
            // with a null expense id.
            String expenseId = i < expenseIds.size() ? expenseIds.get(i) : null;
            // The delete counts from each pair are summed for the log line.
            count += DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("serial_no", "=", serialNos.get(i)),
                new QFilter("expense_id", "=", expenseId)});
        }
        LOGGER.info("删除发票报销关联" + count + "条：" + serialNos);
    }

    /**
     * 修改一张报销单下这些发票的关联状态
     */
    public void batchUpdateStatus(List<String> serialNos, Integer status, String expenseId) {
        // Only links to this one expense id are loaded; serial numbers without such a link are
        // ignored.
        DynamicObject[] relations = BusinessDataServiceHelper.load(ENTITY, "id,status", new QFilter[]{
            new QFilter("serial_no", "in", serialNos), new QFilter("expense_id", "=", expenseId)});
        for (DynamicObject relation : relations) {
            // The Integer status is stored as text, so 2 becomes "2" and a null status becomes
            // "null".
            relation.set("status", String.valueOf(status));
        }
        SaveServiceHelper.save(relations);
    }

    /**
     * 把报销单的新状态和仍关联的发票回传给报销系统（发票云接口 expense_callback），失败只记日志
     */
    public void callBackToAWS(List<String> serialNos, ExpenseDTO param, String type) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("expenseId", param.getExpenseId());
        body.put("expenseNum", param.getExpenseNum());
        body.put("status", param.getStatus());
        body.put("type", type);
        body.put("serialNos", serialNos);
        // The org sent is the current request's org, not one taken from the expense.
        JSONObject result = AwsFpyService.newInstance().postAppJson("expense_callback", RequestContext.get().getOrgId(), body);
        // The result is only logged; callers get no sign that the callback failed.
        if (!ResultContant.isSuccess(result)) {
            LOGGER.error("报销单状态回传失败" + param.getExpenseNum() + "：" + result);
        } else {
            LOGGER.info("报销单状态回传成功" + param.getExpenseNum());
        }
    }

    /**
     * 手工维护报销信息：把发票关联到报销单（已有同一报销单的关联则更新单号和状态），再刷新发票主表
     *
     * @param data    expense_num（必填）、expense_status（必填）、expense_id（为空时取单号）
     * @param serials 逗号分隔的发票流水号
     */
    public void saveExpenseInfo(Map<String, Object> data, String serials) {
        String expenseNum = (String) data.get("expense_num");
        String status = (String) data.get("expense_status");
        if (StringUtils.isBlank(expenseNum)) {
            throw new MsgException(ResManager.loadKDString("报销单号不能为空。", "ExpenseRelationService_0", "imc-rim-common"));
        }
        if (StringUtils.isBlank(status)) {
            throw new MsgException(ResManager.loadKDString("报销状态不能为空。", "ExpenseRelationService_1", "imc-rim-common"));
        }
        // A blank expense_id falls back to the expense number, so entries without an id are keyed
        // by their number.
        String expenseId = StringUtils.isBlank((String) data.get("expense_id")) ? expenseNum : (String) data.get("expense_id");
        List<String> serialNos = CommonUtils.getMultiValues(serials);
        // Starts with every requested serial number and removes each one found, leaving the serial
        // numbers missing from rim_invoice in input order.
        Set<String> missing = new LinkedHashSet<>(serialNos);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)})) {
            missing.remove(invoice.getString("serial_no"));
        }
        // An empty serial list is rejected as well, with an empty set shown in the message.
        if (serialNos.isEmpty() || !missing.isEmpty()) {
            throw new MsgException(String.format(ResManager.loadKDString("发票不存在：%s", "ExpenseRelationService_2",
                    "imc-rim-common"), missing));
        }
        // Integer.valueOf throws on non-numeric status text, and it runs before any link is loaded
        // or saved. The status log call also comes before the links are saved.
        new ExpenseStatusLogService().insertExpenseFormExpense(expenseId, null, null, serialNos, "save", Integer.valueOf(status));
        Map<String, DynamicObject> relations = new HashMap<>();
        // Existing links are looked up for this expense id only. A link to a different expense is
        // left alone, and a new one is added beside it.
        for (DynamicObject relation : BusinessDataServiceHelper.load(ENTITY, "id,serial_no,expense_num,status",
                new QFilter[]{new QFilter("serial_no", "in", serialNos), new QFilter("expense_id", "=", expenseId)})) {
            relations.put(relation.getString("serial_no"), relation);
        }
        Date now = new Date();
        // Each serial number either updates its existing link or gets a new one. Input duplicates
        // reuse the same object through the map.
        for (String serialNo : serialNos) {
            DynamicObject relation = relations.get(serialNo);
            if (relation == null) {
                relation = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                relation.set("serial_no", serialNo);
                relation.set("expense_id", expenseId);
                relation.set("resource", "rim");
                relation.set("create_time", now);
                relations.put(serialNo, relation);
            }
            relation.set("expense_num", expenseNum);
            relation.set("status", status);
        }
        // New and updated links are saved in one call.
        SaveServiceHelper.save(relations.values().toArray(new DynamicObject[0]));
        // The invoice main table is refreshed only after the links have been saved.
        new ExpenseService().updateInvoiceMain(serialNos, null);
    }
}
