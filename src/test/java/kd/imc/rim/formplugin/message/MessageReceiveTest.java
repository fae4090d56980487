/*
 * Sends messages to the receivers (a web API plugin and the V2 open API plugins) through the Runs
 * harness, and checks both the logged results and the stored rows they change. DATA seeds internal
 * user 10, external rim_user 77, invoice S1 collected by both, invoice S2 collected by user 10,
 * and an expense relation linking S2 to bill BXD001 with status 30. collectors counts an invoice's
 * collector rows, which shows whose rows a personal delete removed.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** The receivers and the message services they dispatch to. */
class MessageReceiveTest {
    /**
     * rim_user 77 maps external id ext-1 from resource EXP; S1's second collector row points to it
     * through rim_user rather than collect_user.
     */
    private static final String DATA = "context:{userId:'10',orgId:100,tenantId:'t1'},data:{bos_user:[{id:10,number:'u10'}],"
            + "rim_user:[{id:77,user_id:'ext-1',resource:'EXP',openid:'35f6c61b2e753103688c2668bd3588c7'}],"
            + "rim_invoice:[{id:1,serial_no:'S1',collect_user_entry:[{collect_user:10},{rim_user:77}]},"
            + "{id:2,serial_no:'S2',collect_user_entry:[{collect_user:10}]}],"
            + "rim_expense_relation:[{expense_id:'BX-1',expense_num:'BXD001',serial_no:'S2',status:'30'}]},";

    /**
     * Loads by serial number with loadSingle and reads the size of the collect_user_entry
     * collection; the invoice must exist.
     */
    private static int collectors(String serialNo) {
        return BusinessDataServiceHelper.loadSingle("rim_invoice", "id,collect_user_entry",
                new QFilter("serial_no", "=", serialNo).toArray()).getDynamicObjectCollection("collect_user_entry").size();
    }

    @Test
    void webApiDispatchesByMessageType() {
        // The personal delete by internal user 10 removes that user's row from S1, leaving 1
        // collector; an unknown messageType answers 0003.
        List<String> lines = Runs.run("{" + DATA + "steps:[{webApi:'kd.imc.rim.formplugin.message.MessageReceivePlugin',params:{"
                + "messageType:'personalInvoiceDelete',messageId:'w1',data:{userId:'10',userType:'1',resource:'EXP',serialNos:['S1']}}},"
                + "{webApi:'kd.imc.rim.formplugin.message.MessageReceivePlugin',params:{messageType:'invoiceDelete',messageId:'w2'}}]}");
        Runs.assertLine(lines, "webApi result", "\"errorCode\":\"0000\"", "\"message\":\"成功\"", "\"success\":true");
        Runs.assertLine(lines, "webApi result", "\"errorCode\":\"0003\"", "messageType参数错误", "\"success\":false");
        assertEquals(1, collectors("S1"));
    }

    @Test
    void v2ServiceAnswersTheServiceResult() {
        // The first status update moves the relation's status from 30 to 60; the second omits
        // expenseId and is refused with 0003.
        List<String> lines = Runs.run("{" + DATA + "steps:[{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',"
                + "body:{messageType:'statusUpdate',messageId:'v1',data:{expenseId:'BX-1',status:'60'}}},"
                + "{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',"
                + "body:{messageType:'statusUpdate',messageId:'v2',data:{status:'60'}}}]}");
        Runs.assertLine(lines, "openApi /service result", "\"errorCode\":\"0000\"", "\"status\":true");
        Runs.assertLine(lines, "openApi /service result", "\"errorCode\":\"0003\"", "expenseId", "\"status\":false");
        assertEquals("60", QueryServiceHelper.queryOne("rim_expense_relation", "status", null).getString("status"));
    }

    @Test
    void fileInfoSendsTheStoredFileOr0404() {
        // File 501 has a path with stored content, and file 502 has an empty path. /getfileinfo
        // reads fileId from the query params and /postfileinfo reads it from the body; the empty
        // path answers 0404.
        List<String> lines = Runs.run("{data:{rim_temp_file:[{id:501,path:'bm/a.pdf',filename:'合同.pdf'},{id:502,path:''}]},"
                + "files:{'bm/a.pdf':'PDF-A'},steps:[{openApi:'kd.imc.rim.formplugin.message.BillMatchV2Plugin',path:'/getfileinfo',"
                + "params:{fileId:'501'}},{openApi:'kd.imc.rim.formplugin.message.BillMatchV2Plugin',path:'/postfileinfo',body:{fileId:502}}]}");
        Runs.assertLine(lines, "/getfileinfo result", "\"content\":\"UERGLUE=\"", "\"fileName\":\"合同.pdf\"", "\"status\":true");
        Runs.assertLine(lines, "/getfileinfo response headers", "Accept=application/octet-stream");
        Runs.assertLine(lines, "/postfileinfo result", "\"errorCode\":\"0404\"", "文件不存在");
    }

    @Test
    void deletedBillIsPushedAndItsRelationsRemoved() {
        // server seeds the outside service with client c1 and secret s1, a lock on bill BXD001 and
        // expense BX-1. The first step adds the fpy config so the plugin can sign in as c1. With
        // bussinSysBillStatus -1, the run shows the image notification and the push both answered
        // 0000, and the expense relation removed.
        List<String> lines = Runs.run("{" + DATA + "server:{clients:{c1:{secret:'s1'}},image_bills:{BXD001:'lock'},expenses:{'BX-1':{expenseNum:'BXD001',status:'30'}}},"
                + "steps:[{data:{imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'s1'}]}},"
                + "{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',body:{messageType:'statusUpdate',"
                + "messageId:'u1',data:{expenseId:'BX-1',expenseNum:'BXD001',bussinSysBillStatus:'-1',invoiceData:[{serialNo:'S2'}]}}}]}");
        Runs.assertLine(lines, "outside image_notify: 0000");
        Runs.assertLine(lines, "outside push_bds: 0000");
        Runs.assertLine(lines, "openApi /service result", "\"errorCode\":\"0000\"");
        assertEquals(0, QueryServiceHelper.query("rim_expense_relation", "id", null).size());
    }

    @Test
    void personalDeleteRemovesOnlyThatUsersRowsAndNamesUnknownSerials() {
        // The first delete names user ext-1 from EXP, so only rim_user 77's row on S1 goes; S2 has
        // no row for that user. S9 is unknown, so it is listed in data while the code stays 0000.
        // The second names an unknown user and answers 0003. Both invoices end with 1 collector.
        List<String> lines = Runs.run("{" + DATA + "steps:[{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',"
                + "body:{messageType:'personalInvoiceDelete',messageId:'d1',data:{userId:'ext-1',resource:'EXP',serialNos:['S1','S2','S9']}}},"
                + "{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',body:{messageType:'personalInvoiceDelete',"
                + "messageId:'d2',data:{userId:'nobody',userType:'2',resource:'EXP',serialNos:['S1']}}}]}");
        Runs.assertLine(lines, "\"data\":\"[\\\"S9\\\"]所传发票流水号在系统中不存在\"", "\"errorCode\":\"0000\"");
        Runs.assertLine(lines, "用户nobody不存在。", "\"errorCode\":\"0003\"");
        assertEquals(1, collectors("S1"));
        assertEquals(1, collectors("S2"));
    }
}
