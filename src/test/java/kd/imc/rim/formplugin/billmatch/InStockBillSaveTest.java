/*
 * Runs the stock-in bill save operation on one valid and one invalid bill. It checks the per-row
 * messages and how the saved bill is completed from the codes and numbers it was given.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.Runs;

class InStockBillSaveTest {
    /**
     * Line fields shared by every item, so only the fields under test vary.
     */
    private static final String LINE = "unit_text:'个',material_name:'螺丝',orderno:'PO1',order_seq:1";

    @Test
    void validBillIsCompletedAndBadBillIsReported() {
        List<String> lines = Runs.run("{context:{userId:'10'},data:{bos_org:[{id:100,number:'ORG1'}],bos_user:[{id:10}],"
                + "bd_supplier:[{id:7,number:'SUP1',createorg:100}]},steps:[{operation:"
                + "'kd.imc.rim.formplugin.billmatch.instock.op.InStockBillSaveOpPlugin',op:'save',entity:'rim_instock_bill',rows:["
                + "{billno:'IN1',issue_date:'2026-12-01',org_no:'ORG1',supplier_no:'SUP1',supplier_name:'S',system:'ERP',items:["
                + "{uniqueid:'u1',material_seq:1,num:3,unit_price:3.335," + LINE + "}]},"
                + "{org_no:'ORG1',supplier_no:'SUP1',supplier_name:'S',system:'ERP',items:["
                + "{uniqueid:'u1',material_seq:1,num:null,unit_price:2," + LINE + "},"
                + "{uniqueid:'u1',material_seq:2,num:3,unit_price:3.335,amount:10," + LINE + "}]}]}]}");
        Runs.assertLine(lines, "on row 2: 入库单号必填");
        Runs.assertLine(lines, "on row 2: 入库单明细第1行：数量必填");
        Runs.assertLine(lines, "on row 2: 入库单明细第2行：物料行ID：u1重复");
        Runs.assertLine(lines, "on row 2: 入库单明细第2行：数量*单价的值与金额不相等");
        Runs.assertLine(lines, "save: 1 passed, 1 failed");
        DynamicObject bill = BusinessDataServiceHelper.load("rim_instock_bill", "", null)[0];
        // Org and supplier are resolved from codes ORG1 and SUP1, and the creator comes from
        // context user 10.
        assertEquals(100L, bill.getLong("org"));
        assertEquals(7L, bill.getLong("supplier"));
        assertEquals(10L, bill.getLong("creator"));
        assertEquals("1", bill.getString("match_status"));
        DynamicObject line = bill.getDynamicObjectCollection("items").get(0);
        // No amount was sent, so it is derived: 3 × 3.335 = 10.005, stored as 10.01.
        assertEquals("10.01", line.getBigDecimal("amount").toPlainString());
        assertEquals("1", line.getString("line_match_status"));
    }
}
