/*
 * Covers three plugins: the tax-bureau deduct list import, LeqiPurposeListPlugin and
 * LeqiTestPlugin, which stores test data in the cache. IMPORT opens the import form with a tax
 * period filled in by String.format. importRun adds a pool holding invoice N1 of org 100, uploads
 * a file and clicks OK. LEQI is a complete script with three pool invoices, two purpose rows, one
 * server invoice and a %s slot for steps. row reads one stored row by id for the asserts.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;
import kd.imc.rim.common.utils.CacheHelper;

/** Tax-bureau deduct list import, the Leqi purpose list and Leqi test data. */
class TaxImportAndLeqiTest {
    /**
     * tax_period is spliced in as raw script text, so callers pass either a quoted value or null.
     */
    private static final String IMPORT = "{open:'kd.imc.rim.formplugin.deduction.TaxInvoiceImportPlugin',form:'rim_tax_invoice_import',"
            + "params:{excelType:'import_deduct_excel'},controls:{btn_file_upload:'kd.bos.form.control.Image'},model:{tax_period:%s}}";

    private static List<String> importRun(String period, String file) {
        return Runs.run("{context:{userId:'10',orgId:100},data:{bos_org:[{id:100}],rim_enterprise:[{org:100,tax_no:'T1'}],"
                + "rim_invoice:[{id:1,invoice_code:'',invoice_no:'N1',org:100}]},steps:[" + String.format(IMPORT, period)
                + ",{event:'upload',key:'btn_file_upload',name:'list.xlsx',file:'" + file + "'},{event:'click',key:'btnok'}]}");
    }

    /**
     * Uses queryOne, so it returns a single row for the given id.
     */
    private static DynamicObject row(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    @Test
    void uploadKeepsTheFileAndResetDeletesIt() {
        // The upload shows the file panel. The reset deletes upload/a.xlsx from the file service
        // and shows the upload panel again.
        List<String> lines = Runs.run("{steps:[" + String.format(IMPORT, "null") + ",{event:'upload',key:'btn_file_upload',name:'a.xlsx',file:'x'},"
                + "{event:'click',key:'btn_reset_file'}]}");
        Runs.assertLine(lines, "setVisible(true): filepanel");
        Runs.assertLine(lines, "file service: deleted upload/a.xlsx");
        Runs.assertLine(lines, "setVisible(true): uploadpanel");
    }

    @Test
    void deductListMarksThePoolsInvoicesAndReportsTheRest() {
        // N1 is in the pool and N2 is not.
        String file = TaxWorkbooks.file(TaxWorkbooks.xlsx("T1", TaxWorkbooks.DEDUCT, new String[]{"N1", "2024-05-03", "100", "13", "数电发票（增值税专用发票）"},
                new String[]{"N2", "2024-05-04", "200", "26", "数电发票（增值税专用发票）"}), ".xlsx");
        List<String> lines = importRun("'2024-05-01'", file);
        Runs.assertLine(lines, "returnDataToParent: {\"code\":\"0000\"}");
        Runs.assertLine(lines, "close");
        DynamicObject invoice = row("rim_invoice", "authenticate_flag,deduction_purpose,tax_period", 1);
        // N1 gets authenticate_flag 1, purpose 1 and the chosen period, which is compared on its
        // first ten characters.
        assertEquals("1 1 2024-05-01", invoice.getString("authenticate_flag") + " " + invoice.getString("deduction_purpose") + " "
                + invoice.getString("tax_period").substring(0, 10));
        DynamicObject log = QueryServiceHelper.queryOne("rim_import_log", "total,success,message", null);
        // Two rows, one success. N2, the second data row, is reported as row 5, so the first data
        // row is row 4.
        assertEquals("2 1 第5行发票N2不在发票池中。\n", log.getString("total") + " " + log.getString("success") + " " + log.getString("message"));
    }

    @Test
    void importChecksThePeriodTheTaxpayerAndRequiredCells() {
        String other = TaxWorkbooks.file(TaxWorkbooks.xlsx("T9", TaxWorkbooks.DEDUCT, new String[]{"N1", "2024-05-03", "100", "13", "x"}), ".xlsx");
        // With a null period, the period error is the one returned, not the T9 mismatch.
        Runs.assertLine(importRun("null", other), "returnDataToParent", "0001", "“税期”不能为空。");
        Runs.assertLine(importRun("'2024-05-01'", other), "returnDataToParent", "0001", "文件的纳税人识别号T9与所选组织的税号T1不一致。");
        // The fourth cell of the only row is null and is reported as row 4 of sheet 1.
        String missing = TaxWorkbooks.file(TaxWorkbooks.xlsx("T1", TaxWorkbooks.DEDUCT, new String[]{"N1", "2024-05-03", "100", null, "x"}), ".xlsx");
        Runs.assertLine(importRun("'2024-05-01'", missing), "returnDataToParent", "0001", "第1个sheet第4行的totalTaxAmount不能为空。");
        // A body that is not a workbook gives the parse failure.
        Runs.assertLine(importRun("'2024-05-01'", "not excel"), "returnDataToParent", "0001", "解析失败，税局模板可能已经变化");
    }

    /**
     * N1 is type 23 and unselected. N2 is type 23, selected, and has purpose row 201 at status 2.
     * N3 is type 9. Row 202 is for N9 at status 0. The server knows only N2.
     */
    private static final String LEQI = "{context:{userId:'10',orgId:100},data:{bos_org:[{id:100}],"
            + "rim_invoice:[{id:1,serial_no:'S1',invoice_code:'',invoice_no:'N1',invoice_type:23,buyer_tax_no:'T1',org:100,authenticate_flag:'0'},"
            + "{id:2,serial_no:'S2',invoice_code:'',invoice_no:'N2',invoice_type:23,buyer_tax_no:'T1',org:100,authenticate_flag:'1'},"
            + "{id:3,serial_no:'S3',invoice_code:'',invoice_no:'N3',invoice_type:9,buyer_tax_no:'T1',org:100,authenticate_flag:'0'}],"
            + "rim_leqi_purpose:[{id:201,org:100,tax_no:'T1',invoice_code:'',invoice_no:'N2',serial_no:'S2',handle_status:'2'},"
            + "{id:202,org:100,tax_no:'T1',invoice_code:'',invoice_no:'N9',serial_no:'S9',handle_status:'0'}]},"
            + "server:{invoices:[{buyerTaxNo:'T1',invoiceCode:'',invoiceNo:'N2',authenticateFlag:'1',deductionPurpose:'1',taxPeriod:'202405'}]},"
            + "steps:[{open:'kd.imc.rim.formplugin.deduction.LeqiPurposeListPlugin',form:'rim_leqi_purpose',selected:[201,202]},%s]}";

    @Test
    void addInvoiceQueuesTheUnselectedDeductibleInvoices() {
        // The dialog closes with org 100 and T1, and only N1 is queued as a new purpose row with
        // serial S1.
        List<String> lines = Runs.run(String.format(LEQI, "{event:'itemClick',key:'addinvoice'},"
                + "{event:'closedCallBack',actionId:'addinvoice',returnData:{orgId:100,taxno:'T1'}}"));
        Runs.assertLine(lines, "showForm rim_leqi_add_invoice", "callback=addinvoice");
        // N2 is selected already, N3 (a general invoice) is not deductible
        Runs.assertLine(lines, "success: 添加1张发票，操作成功。");
        assertEquals(1, QueryServiceHelper.query("rim_leqi_purpose", "id", new QFilter("serial_no", "=", "S1").toArray()).size());
    }

    @Test
    void tryHandleDownloadsThePendingRowsPurposes() {
        // Clicks reset first, then reopens the list with 201 and 202 selected and runs try_handle.
        // 201 ends at 1 using the server's N2 data. 202 ends at 2 with a not-found description for
        // N9.
        List<String> lines = Runs.run(String.format(LEQI, "{event:'itemClick',key:'reset'},"
                + "{open:'kd.imc.rim.formplugin.deduction.LeqiPurposeListPlugin',form:'rim_leqi_purpose',selected:[201,202]},"
                + "{event:'operation',op:'try_handle'}"));
        Runs.assertLine(lines, "success: 操作完成。");
        Runs.assertLine(lines, "success: 操作完成，请查看列表处理状态。");
        assertEquals("1", row("rim_leqi_purpose", "handle_status", 201).getString("handle_status"));
        assertEquals("2 乐企平台未查询到发票N9的用途信息", row("rim_leqi_purpose", "handle_status", 202).getString("handle_status") + " "
                + row("rim_leqi_purpose", "description", 202).getString("description"));
    }

    @Test
    void testDataIsCachedCompressedAndUsedInsteadOfTheLeqiPlatform() throws Exception {
        // Both slots are filled by String.format. The save click always follows the open.
        String open = "{open:'kd.imc.rim.formplugin.deduction.LeqiTestPlugin',form:'rim_leqi_test',model:{service:'%s',largetextfield_tag:'%s'}},"
                + "{event:'itemClick',key:'save'}";
        String data = "{\"errcode\":\"0000\",\"data\":{\"authenticateFlag\":\"1\",\"taxPeriod\":\"202412\"},\"sjl\":[{\"fphm\":\"N1\"}]}";
        // The first save, with an empty service, gets the tip. The second stores data for
        // lq_purpose_query, and then try_handle runs with it.
        List<String> lines = Runs.run(String.format(LEQI.replace("steps:[", "steps:[" + String.format(open, "", "{}") + ","
                + String.format(open, "lq_purpose_query", data.replace("\"", "\\\"")) + ","), "{event:'operation',op:'try_handle'}"));
        Runs.assertLine(lines, "tip: 接口不能为空");
        Runs.assertLine(lines, "success: 保存成功");
        // The key is Lq- plus the service name. Its sjl field holds the Base64 text of the gzipped
        // original array, decoded here as UTF-8.
        JSONObject cached = JSON.parseObject(CacheHelper.get("Lq-lq_purpose_query"));
        String sjl = new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(cached.getString("sjl")))).readAllBytes(), "UTF-8");
        assertEquals("[{\"fphm\":\"N1\"}]", sjl);
        // the pending row N9 is answered by the test data, not by the platform (which does not know it)
        assertEquals("1", row("rim_leqi_purpose", "handle_status", 202).getString("handle_status"));

        // Saving the same service with empty text and then closing removes the cache entry.
        Runs.run(String.format(LEQI.replace("steps:[", "steps:[" + String.format(open, "lq_purpose_query", "") + ","), "{event:'close'}"));
        assertNull(CacheHelper.get("Lq-lq_purpose_query"));
    }
}
