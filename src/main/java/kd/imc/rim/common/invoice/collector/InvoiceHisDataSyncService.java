/*
 * Pulls historical expense reports and invoices from the cloud history data source and stores them
 * locally. start runs in the background under a distributed lock and walks every rim_his_sync_log
 * row with status 2, in data_date order. For each row, syncLog pages through the expense list and
 * calls syncExpense for each report. syncExpenseInfo then saves the invoices with
 * InvoiceCollectService, registers their files with addFile and rewrites the report's relation
 * rows. All remote calls go through post, which turns any errcode other than 0000 into a
 * KDBizException carrying that code; syncExpense and syncLog branch on that code.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 历史数据同步：从发票云的历史数据源按客户端取报销单及其发票（his_expense）、按流水号取发票（his_invoice），
 * 存为发票、来源为 aws 的报销单关系（随后刷新发票的报销信息）和待下载的发票文件（rim_invoice_file，下载状态 0）。
 * 同步记录 rim_his_sync_log 按客户端和数据日期逐页同步（his_expense_list），状态：0 失败、1 成功、2 待同步、3 同步中。
 * 开关为参数 rim_config.his_sync = 1
 */
public class InvoiceHisDataSyncService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncService.class);

    private static final String RESOURCE = "aws";

    /**
     * Number of expenses requested per his_expense_list page.
     */
    private static final int PAGE_SIZE = 100;

    private InvoiceHisDataSyncService() {
    }

    public static boolean needSync() {
        // Any config value other than the string 1, including a missing one, turns sync off.
        return "1".equals(RimConfigUtils.getConfig("his_sync"));
    }

    /**
     * 后台同步所有待同步（状态 2）的记录，同一时间只有一个同步在跑
     */
    public static void start() {
        // executeOnce under a fixed task name, together with the DLock, stops a second start call
        // from running a parallel sync. If tryLock fails, the task does nothing.
        ThreadPools.executeOnce("InvoiceHisDataSyncService", () -> {
            try (DLock lock = DLock.create("InvoiceHisDataSyncService", "历史数据同步")) {
                if (lock.tryLock()) {
                    // The rows are loaded once at the start, so logs that move to status 2 during
                    // the run wait for the next start.
                    for (DynamicObject log : BusinessDataServiceHelper.load("rim_his_sync_log", "",
                            new QFilter[]{new QFilter("status", "=", "2")}, "data_date")) {
                        syncLog(log);
                    }
                }
            }
        });
    }

    /**
     * 同步一张报销单（expenseId）或一批发票（serialNos），返回同步的发票数。
     * 报销单的发票已不存在时抛出错误码 9996 的 KDBizException；accessToken 为空时取一个
     */
    public static int syncExpenseInfo(String accessToken, String clientId, String expenseId, JSONArray serialNos) {
        // A caller that syncs many reports can pass one token in, as syncLog does, instead of
        // fetching a new token for each report.
        String token = StringUtils.isEmpty(accessToken) ? getToken() : accessToken;
        JSONObject request = new JSONObject();
        request.put("clientId", clientId);
        request.put("expenseId", expenseId);
        request.put("serialNos", serialNos);
        // A null expenseId selects his_invoice, which looks invoices up by serialNos. Otherwise
        // his_expense returns one report together with its invoices.
        JSONObject data = post(expenseId == null ? "his_invoice" : "his_expense", token, request);
        JSONArray invoices = data.getJSONArray("invoices");
        InvoiceCollectService collectService = new InvoiceCollectService();
        List<DynamicObject> relations = new ArrayList<>(invoices.size());
        List<String> serials = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Each invoice is tagged with resource aws, and saveInvoice stores that source on the
            // row.
            invoice.put("resource", RESOURCE);
            serials.add(invoice.getString("serialNo"));
            // No collector ids are passed, so historical invoices get no collector row.
            collectService.saveInvoice(invoice, null, null);
            addFile(invoice.getString("serialNo"), invoice.getString("fileId"));
            // Each relation row carries the report's number and status from the response data,
            // plus one invoice serial.
            if (expenseId != null) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
                relation.set("expense_id", expenseId);
                relation.set("expense_num", data.getString("expenseNum"));
                relation.set("serial_no", invoice.getString("serialNo"));
                relation.set("resource", RESOURCE);
                relation.set("status", data.getString("expenseStatus"));
                relation.set("create_time", new Date());
                relations.add(relation);
            }
        }
        if (expenseId != null) {
            // The report's existing aws relations are deleted before the new set is saved, so a
            // resync replaces them rather than adding to them. Example: a report once linked to 3
            // invoices and now returned with 2 ends up with 2 rows.
            DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{new QFilter("resource", "=", RESOURCE),
                new QFilter("expense_id", "=", expenseId)});
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
        // Refreshes the expense information of every invoice synced in this call, after the new
        // relations are saved.
        new ExpenseService().updateInvoiceMain(serials, null, InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
        return invoices.size();
    }

    /**
     * 逐页同步一条记录的数据日期下的报销单；发票已不存在的单据跳过，其他错误记为失败
     */
    private static void syncLog(DynamicObject log) {
        // Status 3 and the incremented deal_times are saved before any remote call, so the row
        // shows as in progress and the attempt is counted even if the run fails.
        log.set("status", "3");
        log.set("start_time", new Date());
        log.set("deal_times", log.getInt("deal_times") + 1);
        SaveServiceHelper.save(new DynamicObject[]{log});
        String clientId = log.getString("clientid");
        // Counts only invoices synced in this run; pages finished in an earlier attempt are not
        // included.
        int count = 0;
        try {
            String token = getToken();
            while (true) {
                JSONObject request = new JSONObject();
                request.put("clientId", clientId);
                request.put("dataDate", log.getString("data_date"));
                // page_no holds the last finished page, so the request asks for the next one and a
                // retried log resumes after the last saved page. Example: page_no 2 requests page
                // 3.
                request.put("pageNo", log.getInt("page_no") + 1);
                request.put("pageSize", PAGE_SIZE);
                JSONArray expenses = post("his_expense_list", token, request).getJSONArray("expenses");
                // An empty page ends the run; apart from an exception, this is the only way out of
                // the loop.
                if (expenses.isEmpty()) {
                    break;
                }
                for (int i = 0; i < expenses.size(); i++) {
                    count += syncExpense(token, clientId, expenses.getJSONObject(i).getString("expenseId"));
                }
                // Progress is saved after each full page, so a failure partway through a page
                // repeats only that page.
                log.set("page_no", log.getInt("page_no") + 1);
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
            log.set("status", "1");
            log.set("msg", String.format(ResManager.loadKDString("同步完成，共%s张发票。", "InvoiceHisDataSyncService_1", "imc-rim-common"),
                    count));
        } catch (KDException e) {
            LOGGER.error("历史数据同步失败" + clientId, e);
            log.set("status", "0");
            log.set("msg", e.getMessage());
        }
        log.set("end_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static int syncExpense(String token, String clientId, String expenseId) {
        try {
            return syncExpenseInfo(token, clientId, expenseId, null);
        } catch (KDBizException e) {
            // 9996 is the data source's code for a report whose invoices no longer exist. Such a
            // report counts as 0 and paging continues.
            if ("9996".equals(e.getErrorCode().getCode())) {
                LOGGER.info("单据发票不存在" + expenseId);
                return 0;
            }
            throw e;
        }
    }

    private static String getToken() {
        // The token is fetched for the org of the current request context.
        String token = AwsFpyService.newInstance().getAccessToken(RequestContext.get().getOrgId());
        if (StringUtils.isEmpty(token)) {
            throw new KDBizException(new ErrorCode("0002", ResManager.loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common")));
        }
        return token;
    }

    /**
     * 调用历史数据源，返回 data；失败时抛出带数据源错误码的 KDBizException
     */
    private static JSONObject post(String api, String token, JSONObject request) {
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject result = service.postAppJson(service.getUrl(api, token), request.toJSONString());
        // A null result raises code 0001. A non-0000 errcode keeps the data source's own code and
        // description, which is how 9996 reaches syncExpense.
        if (result == null) {
            throw new KDBizException(new ErrorCode("0001", ResManager.loadKDString("历史数据源调用失败", "InvoiceHisDataSyncService_2", "imc-rim-common")));
        }
        if (!"0000".equals(result.getString("errcode"))) {
            throw new KDBizException(new ErrorCode(result.getString("errcode"), result.getString("description")));
        }
        return result.getJSONObject("data");
    }

    /**
     * 登记待下载的发票文件（已登记的不重复）
     */
    private static void addFile(String serialNo, String fileId) {
        // Skips a blank fileId and any serial that already has a file row, so repeated syncs
        // register each file only once.
        if (StringUtils.isEmpty(fileId) || QueryServiceHelper.exists("rim_invoice_file",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)})) {
            return;
        }
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
        file.set("serial_no", serialNo);
        file.set("file_id", fileId);
        // Download status 0 marks the file as waiting to be fetched.
        file.set("down_status", "0");
        SaveServiceHelper.save(new DynamicObject[]{file});
    }
}
