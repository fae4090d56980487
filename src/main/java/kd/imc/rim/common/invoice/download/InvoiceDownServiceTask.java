/*
 * Runs as a Callable on a worker thread. call restores the request context, walks the logs, and
 * downloads up to maxNum eligible ones by paging through the channel's dk_invoice_download result.
 * saveInvoice handles each page's invoices: for inout 4 it writes layout file URLs, and otherwise
 * it records the invoice through InvoiceDownHelper. updateLog writes the status and description
 * onto the log and saves it. The return value is the tax number of the last log whose channel call
 * failed, or null.
 */
package kd.imc.rim.common.invoice.download;

import java.util.List;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 按下载日志（rim_down_log）从税号的下载通道分页下载发票：发票记入下载台账 rim_down_account，进项发票存入发票池，
 * 数电文件（4）的版式文件地址记到发票文件上；
 * 任务受理中、失败、下载完成分别更新日志的同步状态和描述。返回null表示成功，否则为失败的税号
 */
public class InvoiceDownServiceTask implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);

    /**
     * The request context captured by the submitting thread, copied onto the worker thread at the
     * start of call.
     */
    private final RequestContext ctx;

    private final List<DynamicObject> downLogs;

    /**
     * Only logs that pass the status check count toward this limit; skipped logs do not.
     */
    private final int maxNum;

    /**
     * @param maxNum 本次最多下载的日志数
     */
    public InvoiceDownServiceTask(RequestContext ctx, List<DynamicObject> downLogs, int maxNum) {
        this.ctx = ctx;
        this.downLogs = downLogs;
        this.maxNum = maxNum;
    }

    @Override
    public String call() {
        RequestContext.copyAndSet(ctx);
        String failTaxNo = null;
        int num = 0;
        for (DynamicObject downLog : downLogs) {
            // 已下载完成或失败的日志不再下载（同组重试时会再次传入）；未同步（状态为空）的日志下载
            String govStatus = downLog.getString("gov_status");
            // Once maxNum logs have been tried, the rest are skipped. With maxNum 2 and five
            // eligible logs, only the first two are downloaded.
            if (num >= maxNum || StringUtils.isNotEmpty(govStatus) && !InvoiceDownloadConstant.ALLOW_DOWN_STATUS.contains(govStatus)) {
                continue;
            }
            num++;
            if (!download(downLog)) {
                // Only the last failing tax number is kept. Earlier failures are overwritten, and
                // a later success does not reset the value.
                failTaxNo = downLog.getString("tax_no");
            }
        }
        return failTaxNo;
    }

    /**
     * 下载一个日志的全部分页，通道调用失败返回false
     */
    private boolean download(DynamicObject downLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("taxNo", downLog.getString("tax_no"));
        param.put("taskNo", downLog.getString("taskno"));
        param.put("inout", downLog.getString("inout"));
        param.put("invoiceType", downLog.getString("aws_invoice_type"));
        param.put("startDate", DateUtils.format(downLog.getDate("start_date")));
        param.put("endDate", DateUtils.format(downLog.getDate("end_date")));
        // Pages of 100 are requested, and the same size is read back from param to spot the last
        // page.
        param.put("pageSize", 100);
        DeductService service = new DeductService(DeductionConstant.getDownDkType(downLog.getString("tax_no")), orgId);
        int count = 0;
        // The loop has no upper bound. It ends on a failed call, on a status other than 02, or on
        // a short page.
        for (int pageNo = 1; ; pageNo++) {
            param.put("pageNo", pageNo);
            JSONObject result = service.request("dk_invoice_download", param);
            // A failed call leaves the log's status unchanged and records only the description.
            // Invoices saved from earlier pages stay saved.
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("下载发票失败" + downLog.getString("tax_no") + result);
                updateLog(downLog, null, result.getString("description"));
                return false;
            }
            JSONObject data = result.getJSONObject("data");
            String status = data.getString("status");
            // Any status other than 02 ends this log's download and returns true, so call does not
            // report its tax number.
            if (!"02".equals(status)) {
                // 01 受理中，03 任务失败
                updateLog(downLog, "01".equals(status) ? "6" : "4", data.getString("description"));
                return true;
            }
            JSONArray invoices = data.getJSONArray("invoices");
            for (int i = 0; i < invoices.size(); i++) {
                saveInvoice(downLog, orgId, invoices.getJSONObject(i));
            }
            count += invoices.size();
            // A page shorter than pageSize is the last one. For example, 250 invoices arrive as
            // 100, 100 and 50 and stop after page three; exactly 200 need a fourth, empty page to
            // stop.
            if (invoices.size() < param.getIntValue("pageSize")) {
                break;
            }
        }
        // Status "3" and the running total are written only after the last page has been saved.
        updateLog(downLog, "3", String.format(ResManager.loadKDString("下载完成，共%s张发票", "InvoiceDownServiceTask_1",
                "imc-rim-formplugin"), count));
        return true;
    }

    private void saveInvoice(DynamicObject downLog, Long orgId, JSONObject invoice) {
        // Logs with inout 4 only update file URLs and write no account row. Otherwise, inout 2 is
        // recorded without a pool save, and every other type is pooled as well.
        if ("4".equals(downLog.getString("inout"))) {
            saveTaxFile(invoice);
        } else {
            InvoiceDownHelper.saveDownInvoice(downLog.getString("batch_no"), downLog.getString("tax_no"), orgId,
                    !"2".equals(downLog.getString("inout")), invoice);
        }
    }

    /**
     * 数电文件：税局版式文件地址记到发票的文件记录上
     */
    private static void saveTaxFile(JSONObject invoice) {
        // The invoice is looked up by invoice number alone; when none is found, its file URLs are
        // dropped without notice.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("rim_invoice", "serial_no",
                new QFilter("invoice_no", "=", invoice.getString("invoiceNo")).toArray());
        if (saved == null) {
            return;
        }
        QFilter serialNo = new QFilter("serial_no", "=", saved.getString("serial_no"));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "id,tax_pdf_url,tax_ofd_url,tax_xml_url",
                serialNo.toArray());
        // A missing file record is created for the invoice's serial number, so an existing record
        // is updated rather than duplicated.
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", saved.getString("serial_no"));
        }
        // All three URLs are overwritten, so a URL missing from the response clears the stored
        // one.
        file.set("tax_pdf_url", invoice.getString("taxPdfUrl"));
        file.set("tax_ofd_url", invoice.getString("taxOfdUrl"));
        file.set("tax_xml_url", invoice.getString("taxXmlUrl"));
        SaveServiceHelper.save(new DynamicObject[]{file});
    }

    private static void updateLog(DynamicObject downLog, String govStatus, String description) {
        // A null status keeps the log's current status; the failed-call path passes null.
        if (govStatus != null) {
            downLog.set("gov_status", govStatus);
        }
        // The description is trimmed to 200 characters and the log is saved at once.
        InvoiceDownHelper.updateDescription(java.util.Collections.singletonList(downLog), description);
    }
}
