/*
 * Exercises the hand-match dialog through custom events on its customcontrolap control. Opening
 * pushes an init payload, and search filters the offered stock-in lines. countMatch computes a
 * match degree under the rule chosen by the matchRule parameter, and saveMatch returns the chosen
 * lines to the start-match workbench. The event helper builds each custom event, and run seeds
 * BASE under user 1 at org 101.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** The hand-match dialog. */
class HandMatchTest {
    /**
     * The rule with the long id has an absolute quantity tolerance of 0. Rule 7, for supplier 201,
     * sets a 5% amount tolerance and an absolute unit price tolerance of 0.2.
     */
    static final String BASE = "bos_perm_grant:[{user:1,org:0,entity:'*',perm_item:'*'}],bd_supplier:[{id:201,name:'甲公司'}],"
            + "rim_bill_match_rule:[{id:2232029081094919168,num:true,percent_abs_num:'1',abs_num:0},"
            + "{id:7,invoice_amount:true,percent_abs_amount:'0',percent_amount:5,unit_price:true,percent_abs_price:'1',"
            + "abs_price:0.2,suppliers:[201]}]";
    static final String HAND = "{open:'kd.imc.rim.formplugin.billmatch.HandMatchPlugin',form:'rim_bill_match_handle'";
    /**
     * Two stock-in bills, RK1 with orders PO1 and PO2, and RK22 with PO3, serve as the lines the
     * dialog offers for searching.
     */
    static final String STOCK = "instockBill:[{instockBillNo:'RK1',items:[{itemId:'a',orderId:'PO1',materialName:'Bolt'},"
            + "{itemId:'b',orderId:'PO2',materialName:'Nut'}]},{instockBillNo:'RK22',items:[{itemId:'c',orderId:'PO3',"
            + "materialName:'Washer'}]}]";

    static List<String> run(String steps) {
        return Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + "},steps:[" + steps + "]}");
    }

    /**
     * args is inserted as written, so it must already be an object literal.
     */
    static String event(String name, String args) {
        return "{event:'customEvent',key:'customcontrolap',name:'" + name + "',args:" + args + "}";
    }

    @Test
    void dialogPushesItsDataAndHidesOkWhenViewing() {
        // A view dialog hides OK and a match dialog does not, so the two opens produce exactly one
        // setVisible line.
        List<String> lines = run(HAND + ",params:{matchRule:'',data:{type:'view',invoicesData:[]}}},"
                + HAND + ",params:{matchRule:'201',data:{type:'match',invoicesData:[]}},as:'m'}");
        Runs.assertLine(lines, "[rim_bill_match_handle] setVisible(false): btnok");
        Runs.assertLine(lines, "\"eventKey\":\"init\"", "\"type\":\"view\"", "\"instockFieldInfo\":{");
        assertEquals(1, lines.stream().filter(l -> l.contains("setVisible")).count());
    }

    @Test
    void searchFiltersTheOpenStockInLines() {
        // Search ignores case. po2 keeps only item b of RK1, rk2 keeps only RK22 by its bill
        // number, an empty value keeps everything, and zzz leaves an empty list.
        List<String> lines = run(HAND + ",params:{matchRule:'201',data:{type:'match'," + STOCK + "}}},"
                + event("search", "{searchValue:'po2'}") + "," + event("search", "{searchValue:'rk2'}") + ","
                + event("search", "{searchValue:''}") + "," + event("search", "{searchValue:'zzz'}"));
        Runs.assertLine(lines, "\"eventKey\":\"search\"", "\"instockBill\":[{\"instockBillNo\":\"RK1\",\"items\":[{\"itemId\":\"b\"");
        assertEquals(1, lines.stream().filter(l -> l.contains("\"eventKey\":\"search\"") && l.contains("RK22")
                && !l.contains("\"RK1\"")).count());
        Runs.assertLine(lines, "\"eventKey\":\"search\"", "\"instockBill\":[{\"instockBillNo\":\"RK1\"", "\"itemId\":\"a\"", "RK22");
        Runs.assertLine(lines, "\"eventKey\":\"search\"", "\"instockBill\":[]");
    }

    @Test
    void matchDegreeFollowsTheSupplierRule() {
        String inv = "invoicesData:[{items:[{detailAmount:500,num:100},{detailAmount:-10,num:0}]}]";
        // The invoice nets 500 − 10 = 490 over 100 units. Under the supplier rule, stock 500 over
        // 100 gives unit prices 4.90 and 5.00, which differ by 0.10 within 0.20, so the degree is
        // 98.00. Stock 400 differs by 90, beyond 5% of 490 = 24.50, so the degree is 400/490 =
        // 81.63. Under matchRule '0', quantity 90 against 100 with tolerance 0 gives 90.00 and
        // fails.
        List<String> lines = run(HAND + ",params:{matchRule:'201',data:{type:'match'}}},"
                + event("countMatch", "{" + inv + ",instockBill:[{items:[{amount:500,num:100}]}]}") + ","
                + event("countMatch", "{" + inv + ",instockBill:[{items:[{amount:400,num:100}]}]}") + ","
                + event("countMatch", "{" + inv + ",instockBill:[]}") + ","
                + HAND + ",params:{matchRule:'0',data:{type:'match'}},as:'d'}," + event("countMatch", "{" + inv
                + ",instockBill:[{items:[{amount:1,num:90}]}]}"));
        Runs.assertLine(lines, "\"matchingDegree\":98.00,\"withinTolerance\":true", "{\"name\":\"单价\",\"invoice\":4.90,"
                + "\"instock\":5.00,\"difference\":0.10,\"tolerance\":0.20,\"similarity\":98.00,\"pass\":true}");
        Runs.assertLine(lines, "\"matchingDegree\":81.63,\"withinTolerance\":false", "{\"name\":\"金额\",\"invoice\":490.00,"
                + "\"instock\":400.00,\"difference\":90.00,\"tolerance\":24.50,\"similarity\":81.63,\"pass\":false}");
        Runs.assertLine(lines, "\"matchingDegree\":90.00,\"withinTolerance\":false", "\"name\":\"数量\"");
        // Four countMatch events yield three replies; the one with no stock-in lines sends none.
        assertEquals(3, lines.stream().filter(l -> l.contains("\"eventKey\":\"countMatch\"")).count());
    }

    @Test
    void savedLinesGoBackToTheWorkbenchWhichStoresThem() {
        // The start page is opened first, so the hand dialog opened with that page as parent
        // returns its save to it.
        List<String> lines = Runs.run("{context:{userId:'1',orgId:101},data:{" + BASE + ",rim_enterprise:[{org:101,tax_no:'B1'}],"
                + "rim_invoice:[{id:9000000001,serial_no:'SN1',invoice_no:'NO1',match_status:'1',invoice_type:3,invoice_date:'2026-01-01'}],"
                + "rim_inv_special:[{serial_no:'SN1',items:[{goods_name:'Bolt',num:1,detail_amount:5,discount_type:'2'},"
                + "{goods_name:'Bolt',detail_amount:-1,discount_type:'1'}]}],rim_instock_bill:[{id:301,billno:'RK1',supplier:201,"
                + "org:101,match_status:'1',issue_date:'2026-01-01',items:[{uniqueid:'a',material_name:'Bolt',num:1,amount:4}]}]},steps:["
                + "{open:'kd.imc.rim.formplugin.billmatch.StartMatchPlugin',form:'rim_bill_match_start',params:{buyerTaxNo:'B1',"
                + "billlist:[9000000001],pushData:{supplierId:'201'}}}," + event("manualMatch", "{invoicesData:[{serialNo:'SN1',"
                + "items:[{itemId:'1',column:'1',matchStatus:'1'}]}]}") + "," + HAND + ",parent:'rim_bill_match_start'},"
                + event("countMatch", "{invoicesData:[{items:[{detailAmount:5,num:1},{detailAmount:-1}]}],instockBill:[{items:"
                + "[{amount:4,num:1}]}]}") + ",{event:'click',key:'btnok'}," + event("saveMatch", "{}") + ","
                + event("saveMatch", "{matchingDegree:'100.00',invoicesData:[{serialNo:'SN1',items:[{itemId:'1',column:'1',"
                + "discountType:'2'},{itemId:'2',column:'1',discountType:'1'}]}],instockBill:[{instockBillId:'301',items:"
                + "[{itemId:'a'}]}]}") + "]}");
        // Net invoice 5 − 1 = 4 against a stock amount of 4 gives 100.00.
        Runs.assertLine(lines, "\"eventKey\":\"countMatch\"", "\"matchingDegree\":100.00");
        // OK does not save by itself; it pushes saveMatch to the control, whose reply event
        // carries the data.
        Runs.assertLine(lines, "[rim_bill_match_handle] customcontrolap setData:", "\"eventKey\":\"saveMatch\"");
        // A saveMatch reply with no stock-in lines only gives a tip.
        Runs.assertLine(lines, "tip: 请选择对应的入库单明细后再点击保存匹配。");
        // The returned invoice lines keep the discountType 2 line and drop the discount line. The
        // degree, sent as the string 100.00, comes back as a number.
        Runs.assertLine(lines, "returnDataToParent: {\"save\":\"1\"", "\"invoicesData\":[{\"items\":[{\"itemId\":\"1\",\"column\":\"1\","
                + "\"discountType\":\"2\"}],\"serialNo\":\"SN1\"}],\"finalMatchDegree\":100.00");
        Runs.assertLine(lines, "[rim_bill_match_start] success: 保存成功。");
        // The workbench stores the relation from the data the dialog returned.
        DynamicObject relation = QueryServiceHelper.queryOne("rim_bill_match_relation", "serial_no,billno,materialid,match_degree", null);
        assertEquals("SN1 RK1 a 100.00", relation.getString("serial_no") + " " + relation.getString("billno") + " "
                + relation.getString("materialid") + " " + relation.getBigDecimal("match_degree").toPlainString());
    }

    @Test
    void savingNeedsThePermission() {
        // User 2 has no grant in this data, so OK throws a business exception and saveMatch is
        // never pushed.
        List<String> lines = Runs.run("{context:{userId:'2'},steps:[" + HAND + ",params:{data:{type:'match'}}},"
                + "{event:'click',key:'btnok'}]}");
        Runs.assertLine(lines, "step 2 threw kd.bos.exception.KDBizException: 无“");
        Runs.assertNoLine(lines, "saveMatch");
    }
}
