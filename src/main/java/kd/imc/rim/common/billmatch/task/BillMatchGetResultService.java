/*
 * Runs automatic matching in the background for match logs still in state "0". dealBillMatchLog
 * records the log ids and returns at once; a one-shot pool task then reloads each log and hands
 * pending ones to dealLog. dealLog loads the invoice, picks the supplier's rule and limits receipt
 * lines to the buyer's organizations. It then calls BillMatchBizService.matchInvoice and writes
 * the outcome, result text and time back to the log.
 */
package kd.imc.rim.common.billmatch.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.OrgUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 收取匹配结果：对处理中的匹配日志逐张发票做自动匹配（在后台线程中），写回发票与日志的结果
 */
public class BillMatchGetResultService {

    private static final Log LOGGER = LogFactory.getLog(BillMatchGetResultService.class);

    /**
     * 在后台处理这些匹配日志，立即返回；处理时重新读取日志，已不是处理中（"0"）的跳过
     */
    public void dealBillMatchLog(RequestContext ctx, DynamicObject[] billMatchLogs) {
        if (billMatchLogs == null || billMatchLogs.length == 0) {
            return;
        }
        // Only ids go to the worker so it reads fresh logs; a log already handled in the meantime
        // is skipped by the status check.
        List<Object> ids = new ArrayList<>(billMatchLogs.length);
        for (DynamicObject log : billMatchLogs) {
            ids.add(log.getPkValue());
        }
        ThreadPools.executeOnce("BillMatchGetResultService", () -> {
            // The caller's context is installed on the worker thread so platform calls made there
            // run under that context.
            RequestContext.set(ctx);
            BillMatchBizService biz = new BillMatchBizService();
            for (DynamicObject log : BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("rim_bill_match_log"))) {
                if ("0".equals(log.getString("handle_status"))) {
                    dealLog(biz, log);
                }
            }
        });
    }

    private void dealLog(BillMatchBizService biz, DynamicObject log) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", BillMatchBizService.INVOICE_FIELD,
                new QFilter("serial_no", "=", log.getString("serial_no")).toArray());
        try {
            if (invoices.length == 0) {
                throw new MsgException(ResManager.loadKDString("发票不存在。", "BillMatchGetResultService_0", "imc-rim-formplugin"));
            }
            // MsgException raised from here on, such as when no rule is found, ends in the catch
            // below and marks the log as failed.
            Long supplierId = DynamicObjectUtil.getDynamicObjectLongValue(log.get("supplier"));
            DynamicObject rule = BillMatchRuleUtil.getBillMatchRule(supplierId);
            // Receipt lines are kept only for organizations tied to the invoice buyer's tax
            // number.
            List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(invoices[0].getString("buyer_tax_no"));
            List<BillDTO> lines = BillMatchRuleUtil.getUnmatchedInStockBill(rule, supplierId, true).stream()
                    .filter(line -> orgIds.contains(line.getOrgId())).collect(Collectors.toList());
            int[] result = biz.matchInvoice(invoices[0], rule, lines);
            // Example: result {2, 5} sets "1" with a text for 2 of 5 rows; {0, 5} sets "2".
            log.set("handle_status", result[0] > 0 ? "1" : "2");
            log.set("result", String.format(ResManager.loadKDString("已匹配%1$s行，共%2$s行。", "BillMatchGetResultService_1",
                    "imc-rim-formplugin"), result[0], result[1]));
        } catch (MsgException e) {
            LOGGER.info("匹配失败：{}", e.getMessage());
            log.set("handle_status", "2");
            log.set("result", e.getMessage());
            // A missing invoice has nothing to update, so only the log is written.
            if (invoices.length > 0) {
                invoices[0].set("match_status", "5");
                SaveServiceHelper.update(invoices);
            }
        }
        // Handle time is set on both the success path and the handled failure path.
        log.set("handle_time", new Date());
        SaveServiceHelper.update(new DynamicObject[]{log});
    }
}
