package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 发票引入：全票池引入模板（templates/全票池引入模板.xlsx）的解析与后台引入
 */
public class ExcelInvoiceUploadHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelInvoiceUploadHelper.class);

    /** 模板表头，与 FIELDS 一一对应 */
    private static final String[] HEADERS = {"发票类型", "发票代码", "发票号码", "开票日期", "销方名称", "销方税号", "购方名称",
        "购方税号", "金额", "税额", "价税合计", "校验码"};

    private static final String[] FIELDS = {"invoice_type", "invoice_code", "invoice_no", "invoice_date", "saler_name",
        "saler_tax_no", "buyer_name", "buyer_tax_no", "amount", "total_tax_amount", "total_amount", "check_code"};

    private ExcelInvoiceUploadHelper() {
    }

    /**
     * 把附件服务中的上传文件复制为临时文件（文件名为批次号），文件不存在返回null
     */
    public static File createTempFile(String filePath, String batchNo) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (!service.exists(filePath)) {
            return null;
        }
        File file = File.createTempFile(batchNo, filePath.substring(Math.max(0, filePath.lastIndexOf('.'))));
        try (InputStream in = service.getInputStream(filePath)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * 解析引入文件并在后台逐行引入发票；进度和结果记在 rim_import_log（paramResult.logId）
     *
     * @param fileParam   fileName、fileUrl、isAdmin
     * @param paramResult 引入来源 source，返回时带上 logId
     */
    public static JSONObject getResolveResult(InputStream in, JSONObject fileParam, Object extParam,
            JSONObject paramResult) throws IOException {
        List<JSONObject> rows = readRows(in);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_import_log");
        log.set("entity", "rim_invoice");
        log.set("file_name", fileParam.getString("fileName"));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("create_time", new Date());
        log.set("status", "1");
        log.set("total", rows.size());
        SaveServiceHelper.save(new DynamicObject[]{log});
        paramResult.put("logId", log.getPkValue());
        long orgId = RequestContext.get().getOrgId();
        ThreadPools.executeOnceIncludeRequestContext("ExcelInvoiceImport", () -> importRows(rows, log, orgId));
        return paramResult;
    }

    /**
     * 读取模板数据行（第一行为表头），模板不符或没有数据时抛出
     */
    private static List<JSONObject> readRows(InputStream in) throws IOException {
        List<JSONObject> rows = new ArrayList<>(16);
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row head = sheet.getRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                if (head == null || !HEADERS[i].equals(getStringValueFromCell(head.getCell(i)))) {
                    throw new MsgException("0002", ResManager.loadKDString("引入模板不正确，请下载最新的引入模板。",
                            "ExcelInvoiceUploadHelper_0", "imc-rim-common"));
                }
            }
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject json = new JSONObject();
                for (int i = 0; row != null && i < FIELDS.length; i++) {
                    String value = getStringValueFromCell(row.getCell(i));
                    if (StringUtils.isNotEmpty(value)) {
                        json.put(FIELDS[i], value);
                    }
                }
                if (!json.isEmpty()) {
                    json.put("row", r + 1);
                    rows.add(json);
                }
            }
        }
        if (rows.isEmpty()) {
            throw new MsgException("0003", ResManager.loadKDString("引入文件没有发票数据。", "ExcelInvoiceUploadHelper_1",
                    "imc-rim-common"));
        }
        return rows;
    }

    private static void importRows(List<JSONObject> rows, DynamicObject log, long orgId) {
        StringBuilder message = new StringBuilder();
        int success = 0;
        for (JSONObject row : rows) {
            try {
                saveInvoice(row, orgId);
                success++;
            } catch (RuntimeException e) {
                message.append(String.format(ResManager.loadKDString("第%1$s行：%2$s", "ExcelInvoiceUploadHelper_2",
                        "imc-rim-common"), row.get("row"), e.getMessage())).append('\n');
            }
        }
        log.set("status", "2");
        log.set("success", success);
        log.set("message", message.toString());
        SaveServiceHelper.save(new DynamicObject[]{log});
        LOGGER.info("全票池引入完成：" + success + "/" + rows.size());
    }

    private static void saveInvoice(JSONObject row, long orgId) {
        InputInvoiceTypeEnum type = null;
        for (InputInvoiceTypeEnum t : InputInvoiceTypeEnum.values()) {
            if (t.getName().equals(row.getString("invoice_type"))) {
                type = t;
            }
        }
        String invoiceNo = row.getString("invoice_no");
        if (type == null || StringUtils.isEmpty(invoiceNo)) {
            throw new MsgException(ResManager.loadKDString("发票类型或发票号码不正确。", "ExcelInvoiceUploadHelper_3", "imc-rim-common"));
        }
        QFilter same = new QFilter("invoice_no", "=", invoiceNo).and("invoice_type", "=", type.getCode())
                .and("invoice_code", "=", row.getString("invoice_code"));
        if (QueryServiceHelper.exists("rim_invoice", new QFilter[]{same})) {
            throw new MsgException(ResManager.loadKDString("发票已存在。", "ExcelInvoiceUploadHelper_4", "imc-rim-common"));
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        for (String field : FIELDS) {
            invoice.set(field, row.get(field));
        }
        invoice.set("invoice_type", type.getCode());
        String date = row.getString("invoice_date");
        invoice.set("invoice_date", date == null ? null : DateUtils.stringToDate(date, DateUtils.YYYY_MM_DD));
        for (String amount : new String[]{"amount", "total_tax_amount", "total_amount"}) {
            invoice.set(amount, BigDecimalUtil.transDecimal(row.get(amount)));
        }
        invoice.set("serial_no", java.util.UUID.randomUUID().toString().replace("-", ""));
        invoice.set("org", orgId);
        invoice.set("tenant_no", TenantUtils.getTenantNo());
        invoice.set("delete", "1");
        invoice.set("check_status", "0");
        invoice.set("original_state", "0");
        invoice.set("expense_status", "1");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * 单元格文本：空单元格为""，日期为 yyyy-MM-dd，其余按显示值
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return new SimpleDateFormat(DateUtils.YYYY_MM_DD).format(cell.getDateCellValue());
        }
        return new DataFormatter().formatCellValue(cell).trim();
    }
}
