/*
 * Shared static helpers for the download flow. One finds which invoices already have tax-office
 * layout files. One records a downloaded or imported invoice in rim_down_account, and also in the
 * invoice pool when it is an input invoice. One writes a trimmed description onto download logs.
 * Each helper saves its own changes.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 下载日志（rim_down_log）公共方法
 */
public class InvoiceDownHelper {

    /**
     * 允许重试的同步状态：下载失败、已作废
     */
    public static final Collection<String> ALLOW_REAPPLY_TASK = Arrays.asList("4", "8");

    /**
     * 允许重试的下载类型：进项全量、销项全量、进项要素、数电文件、农产品
     */
    public static final Collection<String> ALLOW_REAPPLY_INOUT_TYPE = Arrays.asList("1", "2", "3", "4", "5");

    /**
     * 允许重试的勾选业务（rim_select_log.select_type）：同步勾选、异步勾选、入账
     */
    public static final Collection<String> ALLOW_REAPPLY_SELECT_TYPE = Arrays.asList("1", "2", "7");

    private InvoiceDownHelper() {
    }

    /**
     * 已下载税局版式文件（税局 pdf/ofd/xml 任一有值）的发票流水号
     */
    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        // A file counts as downloaded when any one of the three URL columns is non-empty. The
        // three conditions are OR-ed together and then AND-ed with the serial-number filter.
        QFilter downloaded = new QFilter("tax_pdf_url", "!=", "").or("tax_ofd_url", "!=", "").or("tax_xml_url", "!=", "");
        Set<String> nos = new HashSet<>();
        for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", "serial_no",
                new QFilter[]{new QFilter("serial_no", "in", serialNos), downloaded})) {
            // Serial numbers go into a set, so several file rows for one invoice give a single
            // entry. Serial numbers with no qualifying file row are absent from the result.
            nos.add(file.getString("serial_no"));
        }
        return nos;
    }

    /**
     * 下载或导入的一张发票：记入下载台账（rim_down_account），进项发票按发票云类型存入发票池
     */
    public static void saveDownInvoice(String batchNo, String taxNo, Long orgId, boolean input, JSONObject invoice) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        account.set("batch_no", batchNo);
        account.set("tax_no", taxNo);
        account.set("invoice_code", invoice.getString("invoiceCode"));
        account.set("invoice_no", invoice.getString("invoiceNo"));
        account.set("invoice_date", invoice.getDate("invoiceDate"));
        account.set("total_amount", invoice.getBigDecimal("totalAmount"));
        account.set("createtime", new Date());
        // The account row is saved before the pool save and apart from it, so every invoice passed
        // in is recorded even when it is not pooled.
        SaveServiceHelper.save(new DynamicObject[]{account});
        // Output invoices (input false) get no save service. For input invoices the service is
        // chosen by invoiceType, and a null service also skips the pool save.
        InvoiceSaveService saveService = input ? InvoiceSaveService.newInstance(invoice.getString("invoiceType")) : null;
        if (saveService != null) {
            // org_id is written into the caller's invoice JSON itself before saving.
            invoice.put("org_id", orgId);
            saveService.save(invoice);
        }
    }

    /**
     * 更新下载日志的描述（最多200字）并保存
     */
    public static void updateDescription(List<DynamicObject> downLogs, String description) {
        for (DynamicObject downLog : downLogs) {
            // Descriptions longer than 200 characters keep their first 200, so a 250-character
            // message is cut to 200. Null or empty descriptions are stored as given.
            downLog.set("description", StringUtils.isEmpty(description) || description.length() <= 200
                    ? description : description.substring(0, 200));
            downLog.set("modifytime", new Date());
        }
        // Every log gets the same description and modify time, and all are saved in one call.
        SaveServiceHelper.save(downLogs.toArray(new DynamicObject[0]));
    }
}
