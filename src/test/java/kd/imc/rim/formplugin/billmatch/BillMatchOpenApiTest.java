/*
 * Tests the bill-matching open API service, which the host calls directly with one argument map
 * per call. INVOICES holds supplier 201 named 甲公司 and four invoices that differ in status, seller
 * and type. Each test adds rows and checks the JSON results. For task creation it also checks the
 * stored log and the invoice's new status.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** The match open API, called by the host with a parameter map. */
class BillMatchOpenApiTest {
    static final String TODAY = LocalDate.now().toString();
    static final String API = "{call:'kd.imc.rim.formplugin.billmatch.api.BillMatchOpenApiService',method:'";
    /**
     * SN1 has status 5 and SN2 status 3 with a negative total. SN3 comes from 丁公司, which has no
     * bd_supplier row, and SN4 has type 13.
     */
    static final String INVOICES = "bd_supplier:[{id:201,name:'甲公司'}],rim_invoice:["
            + "{id:1,serial_no:'SN1',invoice_no:'NO1',saler_name:'甲公司',invoice_type:3,match_status:'5',total_amount:113},"
            + "{id:2,serial_no:'SN2',invoice_no:'NO2',saler_name:'甲公司',invoice_type:3,match_status:'3',total_amount:-5},"
            + "{id:3,serial_no:'SN3',invoice_no:'NO3',saler_name:'丁公司',invoice_type:3,match_status:'1'},"
            + "{id:4,serial_no:'SN4',invoice_no:'NO4',saler_name:'甲公司',invoice_type:13,match_status:'1'}]";

    static List<String> run(String data, String steps) {
        // The data is appended straight after INVOICES, so non-empty extra data must begin with a
        // comma.
        return Runs.run("{data:{" + INVOICES + data + "},steps:[" + steps + "]}");
    }

    @Test
    void createMatchTaskQueuesWhatItCanAndNamesTheRest() {
        // An empty map and a map without serialNos both return 0002. The five serial numbers give
        // 0003 with a task number and one reason for each rejected number.
        List<String> lines = run("", API + "createMatchTask',args:[{}]}," + API + "createMatchTask',args:[{other:1}]},"
                + API + "createMatchTask',args:[{serialNos:['SN1','SN2','SN3','SN4','SN9']}]}");
        Runs.assertLine(lines, "result: {\"errcode\":\"0002\"");
        Runs.assertLine(lines, "发票流水号serialNos不能为空");
        // The reasons appear in the order SN2 (status), SN4 (type), SN9 (missing) and then SN3 (no
        // supplier).
        Runs.assertLine(lines, "\"errcode\":\"0003\"", "\"taskNo\":\"", "SN2：匹配状态不支持发起匹配；SN4：票种不支持三单匹配；"
                + "SN9：发票不存在；SN3：销方未找到对应的供应商");
        List<String> logs = QueryServiceHelper.query("rim_bill_match_log", "serial_no,supplier,handle_status", null).stream()
                .map(r -> r.getString("serial_no") + "/" + r.getLong("supplier") + "/" + r.getString("handle_status"))
                .collect(Collectors.toList());
        // Only SN1 is queued, as one log row with supplier 201 and handle status 0.
        assertEquals("[SN1/201/0]", logs.toString());
        // Queuing moves SN1 from status 5 to status 2.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(1L, "rim_invoice").getString("match_status"));
    }

    @Test
    void matchResultsByTaskOrByPagedDates() {
        // Task T1 covers only SN2. The relations give SN1 and SN2 a match today and SN2 one more
        // on an old date outside today's range.
        String data = ",rim_bill_match_log:[{taskno:'T1',serial_no:'SN2'}],rim_bill_match_relation:["
                + "{serial_no:'SN1',match_time:'" + TODAY + "'},{serial_no:'SN2',match_time:'" + TODAY + "'},"
                + "{serial_no:'SN2',match_time:'2001-01-01'}]";
        // The task query and page 2 of today's matches at page size 1 both return SN2 with its
        // status 3. One result reports size 0 and the other size 1. The remaining calls, one with
        // only pageNo and one with startDate 'x', produce the 0002 and 0003 errors.
        List<String> lines = run(data, API + "queryMatchResult',args:[{taskNo:'T1'}]}," + API + "queryMatchResult',args:[{startDate:'"
                + TODAY + "',endDate:'" + TODAY + "',pageSize:1,pageNo:2}]}," + API + "queryMatchResult',args:[{pageNo:1}]},"
                + API + "queryMatchResult',args:[{startDate:'x'}]}");
        Runs.assertLine(lines, "[{\"invoiceNo\":\"NO2\",\"invoiceCode\":\"\",\"serialNo\":\"SN2\",\"status\":\"3\"}],\"size\":0");
        Runs.assertLine(lines, "[{\"invoiceNo\":\"NO2\",\"invoiceCode\":\"\",\"serialNo\":\"SN2\",\"status\":\"3\"}],\"size\":1");
        Runs.assertLine(lines, "{\"errcode\":\"0002\"");
        Runs.assertLine(lines, "{\"errcode\":\"0003\"");
    }

    @Test
    void matchDetailGivesLinesWithTheirStockInBills() {
        String data = ",bd_currency:[{id:9,number:'CNY',name:'人民币'}],rim_inv_special:[{serial_no:'SN2',tenant_no:'tenant',items:["
                + "{goods_name:'电阻',num:2,unit_price:5,detail_amount:10,discount_type:'2'},{goods_name:'电阻',detail_amount:-1,"
                + "discount_type:'1'}]}],rim_instock_bill:[{id:301,billno:'RK1',system:'ERP',org_no:'A01',supplier_no:'S001',"
                + "currencyid:9,items:[{uniqueid:'u1',material_seq:1,orderno:'PO1'}]}],rim_bill_match_relation:["
                + "{serial_no:'SN2',invoice_seq:'1',billid:301,billno:'RK1',materialid:'u1'}]";
        List<String> lines = run(data, API + "queryMatchDetail',args:[{serialNo:'SN2'}]}," + API
                + "queryMatchDetail',args:[{serialNo:'SN8'}]}");
        // Org number, supplier number, system and currency code come from the linked bill RK1, and
        // invoice type 3 is reported as special_paper.
        Runs.assertLine(lines, "\"type\":\"381\"", "\"orgNo\":\"A01\"", "\"supplierNo\":\"S001\"", "\"currencyCode\":\"CNY\"",
                "\"invoiceType\":\"special_paper\"");
        // Decimal fields print at their scale: orderSeq, absent on the item, shows as 0E-10, and
        // materialSeq 1 as 1.0000000000. The discount line shows amount -1.00 and an empty
        // specModel.
        Runs.assertLine(lines, "\"billList\":[{\"orderSeq\":0E-10,\"materialSeq\":1.0000000000,\"system\":\"ERP\",\"orderNo\":\"PO1\","
                + "\"materialId\":\"u1\",\"billNo\":\"RK1\"}],\"detailAmount\":-1.00,\"specModel\":\"\",\"discountType\":\"1\"");
        // The query for SN8, which no invoice has, returns 0003.
        Runs.assertLine(lines, "{\"errcode\":\"0003\"");
    }
}
