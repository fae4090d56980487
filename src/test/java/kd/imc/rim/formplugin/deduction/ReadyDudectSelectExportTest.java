/*
 * Checks that exporting the ready-select page writes one sheet for each grid that has rows, shows
 * flags as labels and numbers rows from 1. PAGE exports once on the empty page, then loads two
 * invoice rows and one transport row, applies the %s steps and exports again.
 * BatchDeductTest.workbook and row read the exported file.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * Export of the ready-select page's grids, behind the refused open.
 */
class ReadyDudectSelectExportTest {

    /**
     * The %s takes extra steps, each ending in a comma, placed between the model load and the
     * second export.
     */
    private static final String PAGE = "{steps:[{open:'kd.imc.rim.formplugin.deduction.ReadyDudectSelectExportPlugin',form:'rim_ready_select'},"
            + "{event:'operation',op:'export'},{event:'lifecycle',method:'model',model:{invoice_entry:["
            + "{serial_no:'S1',invoice_code:'44001',invoice_no:'N1',invoice_date:'2024-05-10',saler_name:'甲',total_tax_amount:130,authenticate_flag:'4'},"
            + "{serial_no:'S2',invoice_code:'44001',invoice_no:'N2',invoice_date:'2024-05-11',saler_name:'乙',total_tax_amount:260,authenticate_flag:'0'}],"
            + "transport_entry:[{serial_no:'S3',invoice_no:'T1',invoice_date:'2024-05-02',total_tax_amount:9,transport_deduction:'2'}]}},%s"
            + "{event:'operation',op:'export'}]}";

    @Test
    void everyGridWithRowsBecomesASheet() throws Exception {
        // The first export hits the empty-invoice tip. The second writes both grids, numbers
        // serial S1 and S3 as 1, and shows authenticate_flag 4 and transport_deduction 2 as
        // labels.
        List<String> lines = Runs.run(String.format(PAGE, ""));
        Runs.assertLine(lines, "tip: “发票数据”不能为空。");
        try (XSSFWorkbook wb = BatchDeductTest.workbook(lines)) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("序号|发票代码|发票号码|开票日期|销方名称|税额|勾选状态", BatchDeductTest.row(wb.getSheet("增值税发票"), 0));
            assertEquals("1|44001|N1|2024-05-10|甲|130|预勾选", BatchDeductTest.row(wb.getSheet("增值税发票"), 1));
            assertEquals("1|T1|2024-05-02|9|预抵扣", BatchDeductTest.row(wb.getSheet("旅客运输发票"), 1));
        }
    }

    @Test
    void withASelectionOnlyTheSelectedRowsAreExported() throws Exception {
        // Selecting invoice row 1, together with select_count 1 in the page cache, limits the
        // export to that row. The transport grid drops out, and the single sheet holds the header
        // plus row N2, renumbered as 1.
        List<String> lines = Runs.run(String.format(PAGE, "{event:'selectEntryRows',key:'invoice_entry',rows:[1]},"
                + "{event:'lifecycle',method:'pageCache',values:{select_count:'1'}},"));
        try (XSSFWorkbook wb = BatchDeductTest.workbook(lines)) {
            assertEquals(1, wb.getNumberOfSheets());
            assertEquals("1|44001|N2|2024-05-11|乙|260|未勾选", BatchDeductTest.row(wb.getSheetAt(0), 1));
            assertEquals(1, wb.getSheetAt(0).getLastRowNum());
        }
    }
}
