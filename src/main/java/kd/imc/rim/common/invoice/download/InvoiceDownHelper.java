package kd.imc.rim.common.invoice.download;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        QFilter downloaded = new QFilter("tax_pdf_url", "!=", "").or("tax_ofd_url", "!=", "").or("tax_xml_url", "!=", "");
        Set<String> nos = new HashSet<>();
        for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", "serial_no",
                new QFilter[]{new QFilter("serial_no", "in", serialNos), downloaded})) {
            nos.add(file.getString("serial_no"));
        }
        return nos;
    }

    /**
     * 更新下载日志的描述（最多200字）并保存
     */
    public static void updateDescription(List<DynamicObject> downLogs, String description) {
        for (DynamicObject downLog : downLogs) {
            downLog.set("description", StringUtils.isEmpty(description) || description.length() <= 200
                    ? description : description.substring(0, 200));
            downLog.set("modifytime", new Date());
        }
        SaveServiceHelper.save(downLogs.toArray(new DynamicObject[0]));
    }
}
