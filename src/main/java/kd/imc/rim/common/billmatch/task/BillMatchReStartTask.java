/*
 * Starts matching runs by writing one pending match log per eligible invoice and marking those
 * invoices as in matching ("2"); BillMatchGetResultService later picks the pending logs up.
 * starMatch does this for one supplier, finding its invoices by the supplier's name as seller.
 * createMatch takes a list of serial numbers, checks each invoice, and groups the valid ones by
 * seller name. It then runs starMatch per seller under one shared task number and collects a
 * reason for each invoice it could not start.
 */
package kd.imc.rim.common.billmatch.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.UUID;

/**
 * 发起三单匹配：为供应商的待匹配发票建立匹配任务（每张发票一条处理中的匹配日志，发票置为匹配中），
 * 匹配结果由 BillMatchGetResultService 收取
 */
public class BillMatchReStartTask {

    private static final Log LOGGER = LogFactory.getLog(BillMatchReStartTask.class);

    /**
     * 自动发起时只取未匹配的发票；重新匹配时已撤销、匹配失败、修改为未匹配的发票也可发起
     */
    private static final List<String> START_STATUS = Collections.singletonList("1");
    /**
     * Also used by createMatch to decide which invoices may be restarted.
     */
    private static final List<String> RESTART_STATUS = Arrays.asList("1", "4", "5", "6");

    /**
     * Context whose user is recorded as creator of each log; the default constructor takes the
     * current thread's context.
     */
    private final RequestContext ctx;
    private final String taskNo;
    private final boolean reMatch;
    private final List<String> serialNos;

    /**
     * Automatic start: the current context, a new task number on each call, first-time statuses
     * only, and all waiting invoices of the supplier.
     */
    public BillMatchReStartTask() {
        this(RequestContext.get(), null, Boolean.FALSE, null);
    }

    /**
     * @param ctx       发起人的上下文
     * @param taskNo    任务号，为空时每次发起新建
     * @param reMatch   是否重新匹配（可发起的匹配状态更多）
     * @param serialNos 只对这些发票发起，为空时为供应商的全部待匹配发票
     */
    public BillMatchReStartTask(RequestContext ctx, String taskNo, Boolean reMatch, List<String> serialNos) {
        this.ctx = ctx;
        this.taskNo = taskNo;
        // A null reMatch counts as false.
        this.reMatch = Boolean.TRUE.equals(reMatch);
        this.serialNos = serialNos;
    }

    /**
     * 为供应商的待匹配发票发起匹配
     *
     * @param logParam 记入匹配日志的参数
     * @return 发起匹配的发票流水号
     */
    public List<String> starMatch(BillMatchBizService biz, Long supplierId, JSONObject logParam) {
        List<String> started = new ArrayList<>(8);
        // The supplier's name is the link to invoices: they are looked up by a seller name equal
        // to it.
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,name", new QFilter("id", "=", supplierId).toArray());
        if (supplier == null) {
            LOGGER.info("供应商{}不存在，不发起匹配", supplierId);
            return started;
        }
        DynamicObjectCollection invoices = biz.getWaitInvoices(supplier.getString("name"),
                reMatch ? RESTART_STATUS : START_STATUS, serialNos);
        if (invoices.isEmpty()) {
            return started;
        }
        // All logs of one call share the task number, so a caller passing taskNo can group
        // invoices of several suppliers under one task.
        String no = taskNo == null ? UUID.randomUUID() : taskNo;
        List<DynamicObject> logs = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
            log.set("taskno", no);
            log.set("serial_no", invoice.getString("serial_no"));
            log.set("invoice_no", invoice.getString("invoice_no"));
            log.set("supplier", supplierId);
            log.set("creator", ctx.getCurrUserId());
            log.set("handle_status", "0");
            // The parameter is stored as JSON text; null stays null.
            log.set("param", logParam == null ? null : logParam.toJSONString());
            log.set("create_time", new Date());
            logs.add(log);
            started.add(invoice.getString("serial_no"));
        }
        // Logs are saved first; the invoices are then updated using the same serial numbers
        // collected in started.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Reloaded by serial number with only id and match_status, which is all the update
        // changes.
        DynamicObject[] toMatching = BusinessDataServiceHelper.load("rim_invoice", "id,match_status",
                new QFilter("serial_no", "in", started).toArray());
        for (DynamicObject invoice : toMatching) {
            invoice.set("match_status", "2");
        }
        SaveServiceHelper.update(toMatching);
        LOGGER.info("供应商{}发起匹配，任务号{}，发票{}张", supplierId, no, started.size());
        return started;
    }

    /**
     * 按发票流水号（serialNos）建立一个匹配任务：发票按销方对应的供应商分别发起重新匹配。
     * 返回 taskNo（有发票发起时）；有发票未能发起时另带 errCode、errMsg 说明原因
     */
    public JSONObject createMatch(JSONObject param) {
        // A missing or empty serialNos aborts the whole request with the parameter-empty error;
        // every other problem is reported per invoice in errMsg.
        JSONArray serials = param.getJSONArray("serialNos");
        if (serials == null || serials.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("发票流水号serialNos不能为空",
                    "BillMatchReStartTask_0", "imc-rim-formplugin"));
        }
        List<String> errors = new ArrayList<>(4);
        Map<String, List<String>> bySaler = new LinkedHashMap<>(4);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", BillMatchBizService.INVOICE_FIELD,
                new QFilter("serial_no", "in", serials).toArray());
        // Checks run in order, type first and then status, so an invoice with both problems gets
        // only the type message.
        List<Long> types = Arrays.asList(InputInvoiceTypeEnum.getBillMatchTypes());
        List<String> found = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            found.add(serialNo);
            if (!types.contains(invoice.getLong("invoice_type"))) {
                errors.add(serialNo + ResManager.loadKDString("：票种不支持三单匹配", "BillMatchReStartTask_1", "imc-rim-formplugin"));
            } else if (!RESTART_STATUS.contains(invoice.getString("match_status"))) {
                errors.add(serialNo + ResManager.loadKDString("：匹配状态不支持发起匹配", "BillMatchReStartTask_2", "imc-rim-formplugin"));
            } else {
                // LinkedHashMap keeps sellers in the order their first invoice was returned.
                bySaler.computeIfAbsent(invoice.getString("saler_name"), k -> new ArrayList<>()).add(serialNo);
            }
        }
        // Serials are compared as strings, so numeric entries in the JSON array still match found
        // serial numbers. Example: input [A, B, C] with C absent adds C's "not found" message to
        // errors.
        for (Object serial : serials) {
            if (!found.contains(String.valueOf(serial))) {
                errors.add(serial + ResManager.loadKDString("：发票不存在", "BillMatchReStartTask_3", "imc-rim-formplugin"));
            }
        }
        // One task number for every seller in this request.
        String no = UUID.randomUUID();
        BillMatchBizService biz = new BillMatchBizService();
        JSONObject logParam = new JSONObject();
        logParam.put("openApi", "1");
        boolean anyStarted = false;
        for (Map.Entry<String, List<String>> entry : bySaler.entrySet()) {
            // Only an enabled supplier whose name equals the seller name is used.
            DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id",
                    new QFilter("name", "=", entry.getKey()).and("enable", "=", "1").toArray());
            if (supplier == null) {
                errors.add(String.join(",", entry.getValue()) + ResManager.loadKDString("：销方未找到对应的供应商",
                        "BillMatchReStartTask_4", "imc-rim-formplugin"));
                continue;
            }
            // Each seller gets its own task in restart mode with the same number and context.
            // starMatch filters status and seller again, so it may start fewer invoices than were
            // grouped.
            anyStarted |= !new BillMatchReStartTask(ctx, no, Boolean.TRUE, entry.getValue())
                    .starMatch(biz, supplier.getLong("id"), logParam).isEmpty();
        }
        JSONObject result = new JSONObject();
        // Example: A started, B of an unsupported type, C missing gives a taskNo and an errMsg
        // listing B and C joined by "；". taskNo is null when no invoice started.
        result.put("taskNo", anyStarted ? no : null);
        if (!errors.isEmpty()) {
            result.put("errCode", ErrorType.PARAM_ERROR.getCode());
            result.put("errMsg", String.join("；", errors));
        }
        return result;
    }
}
