/*
 * Holds two unrelated static helpers. The first lays out a statistics sheet in an Apache POI
 * workbook. Row 0 is a title, rows 1 and 2 hold taxpayer information, row 3 is the header, data
 * rows start at row 4, and a totals row follows the last item. The second queries invoices by a
 * filter and creates pending purpose-list records only for serial numbers not already in
 * rim_leqi_purpose, saving them in one call.
 */
package kd.imc.rim.common.invoice.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 抵扣统计：统计表导出，乐企用途确认清单
 */
public class DeductStatisticsService {

    private DeductStatisticsService() {
    }

    /**
     * 写一张统计表：表头信息，再按发票类型一行（发票类型 fplx、份数 fs、金额 je、税额 se、有效抵扣税额 yxse），最后合计
     */
    public static void createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime, String orgName,
                                             String taxNo, String taxPeriod, JSONArray statistics) {
        // POI's createSheet rejects a name already used in the workbook, so each sheet needs a
        // distinct sheetName.
        XSSFSheet sheet = wb.createSheet(sheetName);
        sheet.createRow(0).createCell(0).setCellValue(ResManager.loadKDString("抵扣统计表", "DeductStatisticsService_0",
                "imc-rim-formplugin"));
        XSSFRow info = sheet.createRow(1);
        info.createCell(0).setCellValue(ResManager.loadKDString("纳税人名称", "DeductStatisticsService_1", "imc-rim-formplugin"));
        info.createCell(1).setCellValue(orgName);
        info.createCell(2).setCellValue(ResManager.loadKDString("纳税人识别号", "DeductStatisticsService_2", "imc-rim-formplugin"));
        info.createCell(3).setCellValue(taxNo);
        info = sheet.createRow(2);
        info.createCell(0).setCellValue(ResManager.loadKDString("税款所属期", "DeductStatisticsService_3", "imc-rim-formplugin"));
        info.createCell(1).setCellValue(taxPeriod);
        info.createCell(2).setCellValue(ResManager.loadKDString("统计时间", "DeductStatisticsService_4", "imc-rim-formplugin"));
        info.createCell(3).setCellValue(DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"));
        String[] heads = {ResManager.loadKDString("发票类型", "DeductStatisticsService_5", "imc-rim-formplugin"),
                ResManager.loadKDString("份数", "DeductStatisticsService_6", "imc-rim-formplugin"),
                ResManager.loadKDString("金额", "DeductStatisticsService_7", "imc-rim-formplugin"),
                ResManager.loadKDString("税额", "DeductStatisticsService_8", "imc-rim-formplugin"),
                ResManager.loadKDString("有效抵扣税额", "DeductStatisticsService_9", "imc-rim-formplugin")};
        XSSFRow head = sheet.createRow(3);
        for (int i = 0; i < heads.length; i++) {
            head.createCell(i).setCellValue(heads[i]);
            // POI measures column width in 1/256 of a character, so 16 * 256 gives 16 characters.
            sheet.setColumnWidth(i, 16 * 256);
        }
        // Keys line up with the headers from index 1: fs is column 1, je column 2, se column 3 and
        // yxse column 4.
        String[] keys = {"fs", "je", "se", "yxse"};
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        // Data starts below the header. With no items, the totals row lands on row 4 with zeros.
        int rowNo = 4;
        for (int i = 0; i < statistics.size(); i++) {
            JSONObject item = statistics.getJSONObject(i);
            XSSFRow row = sheet.createRow(rowNo++);
            row.createCell(0).setCellValue(item.getString("fplx"));
            for (int k = 0; k < keys.length; k++) {
                // Values are summed as BigDecimal and converted to double only when written. For
                // example, je 100.10 and 200.20 give exactly 300.30 before conversion.
                BigDecimal value = BigDecimalUtil.transDecimal(item.get(keys[k]));
                totals[k] = totals[k].add(value);
                row.createCell(k + 1).setCellValue(value.doubleValue());
            }
        }
        XSSFRow total = sheet.createRow(rowNo);
        total.createCell(0).setCellValue(ResManager.loadKDString("合计", "DeductStatisticsService_10", "imc-rim-formplugin"));
        for (int k = 0; k < keys.length; k++) {
            total.createCell(k + 1).setCellValue(totals[k].doubleValue());
        }
    }

    /**
     * 把满足条件、还不在乐企用途清单中的发票加入清单（待处理），返回加入的张数
     */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String operateType) {
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,buyer_tax_no", filter.toArray());
        // An empty query returns 0 before the in-filter is built, so that filter never receives an
        // empty list.
        if (invoices.isEmpty()) {
            return 0;
        }
        List<String> serialNos = new ArrayList<>(invoices.size());
        invoices.forEach(invoice -> serialNos.add(invoice.getString("serial_no")));
        // The set starts with serial numbers already in the purpose list. Because add returns
        // false for anything seen, both those and any repeat within this query are skipped, so
        // each serial number gets at most one new record.
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("rim_leqi_purpose", "serial_no",
                new QFilter("serial_no", "in", serialNos).toArray())) {
            existing.add(row.getString("serial_no"));
        }
        List<DynamicObject> purposes = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject invoice : invoices) {
            if (!existing.add(invoice.getString("serial_no"))) {
                continue;
            }
            DynamicObject purpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
            purpose.set("serial_no", invoice.getString("serial_no"));
            purpose.set("invoice_code", invoice.getString("invoice_code"));
            purpose.set("invoice_no", invoice.getString("invoice_no"));
            purpose.set("tax_no", invoice.getString("buyer_tax_no"));
            purpose.set("org", orgId);
            purpose.set("operate_type", operateType);
            // New records start at handle status 0, with create and modify time set to the same
            // instant.
            purpose.set("handle_status", "0");
            purpose.set("createtime", now);
            purpose.set("modifytime", now);
            purposes.add(purpose);
        }
        // All new records are saved in one call. If every invoice already exists, an empty array
        // is saved and 0 is returned.
        SaveServiceHelper.save(purposes.toArray(new DynamicObject[0]));
        return purposes.size();
    }
}
