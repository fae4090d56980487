/*
 * Exercises the history-sync data list and log list plugins through the Runs harness, which takes
 * a script of seeded tables, a server block and UI steps and returns the output lines. Each test
 * opens one list form and fires toolbar events. It then checks the output with Runs.assertLine or
 * assertNoLine and reads stored table columns through the column helper. SOURCE supplies the
 * server side: a client secret, one stored file, and per-client expense bills and invoices. config
 * writes credentials into imc_config that either match that secret or do not.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

class HisSyncTest {
    /**
     * DATA_LIST and LOG_LIST are open steps left without their closing brace, so a test can append
     * keys such as selected before closing the step with "}".
     */
    private static final String DATA_LIST = "{open:'kd.imc.rim.formplugin.collector.HisSyncDataListPlugin',form:'rim_his_sync_data'";
    private static final String LOG_LIST = "{open:'kd.imc.rim.formplugin.collector.HisSyncLogListPlugin',form:'rim_his_sync_log'";
    /**
     * SOURCE gives client c1 the secret s1 and stores only file F1, so H2's F2 cannot be fetched.
     * Client cl1 has bill E1 with two invoices, bill E2 with none, and a loose invoice H3; client
     * cl2 has only invoice H5.
     */
    private static final String SOURCE = "server:{clients:{c1:{secret:'s1'}},files:{F1:'pdf'},his_sync:{cl1:{expenses:["
            + "{expenseId:'E1',expenseNum:'BX1',expenseStatus:'30',dataDate:'2024-03-01',invoices:[{serialNo:'H1',invoiceNo:'1',fileId:'F1'},"
            + "{serialNo:'H2',invoiceNo:'2',fileId:'F2'}]},{expenseId:'E2',dataDate:'2024-03-01',invoices:[]}],invoices:[{serialNo:'H3',invoiceNo:'3'}]},cl2:{invoices:[{serialNo:'H5',invoiceNo:'5'}]}}}";

    /**
     * Builds imc_config rows with client id c1 and the given secret; passing s1 matches SOURCE's
     * client and any other value does not, which the failed-bill test relies on.
     */
    private static String config(String secret) {
        return "imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'" + secret + "'}]";
    }

    /**
     * Reads one field from every row of an entity ordered by id, so assertions compare values row
     * by row in insertion order; getString turns numeric fields into strings such as "1".
     */
    private static List<String> column(String entity, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, null, "id")) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void uploadKeepsCompleteEntriesAsPendingRows() {
        // a.json holds four entries, and only the first two carry both a client id and a bill or
        // serial number. That yields two rows, type 1 for the bill and type 2 for the invoice,
        // while the entry with an empty client id and the one with neither key add nothing. The
        // empty b.json upload is still deleted afterwards.
        List<String> lines = Runs.run("{steps:[" + DATA_LIST + "},{event:'upload',key:'toolbarap',name:'a.json',file:'"
                + "[{\"clientId\":\"cl1\",\"expenseId\":\"E1\"},{\"clientId\":\"cl1\",\"serialNo\":\"H3\"},{\"clientId\":\"\",\"expenseId\":\"E9\"},"
                + "{\"clientId\":\"cl1\"}]'},{event:'upload',key:'toolbarap',name:'b.json',file:'[]'}]}");
        Runs.assertLine(lines, "file service: deleted upload/a.json");
        Runs.assertLine(lines, "file service: deleted upload/b.json");
        Runs.assertLine(lines, "tip: 成功");
        assertEquals(List.of("1", "2"), column("rim_his_sync_data", "type"));
        assertEquals(List.of("0", "0"), column("rim_his_sync_data", "status"));
    }

    @Test
    void startSyncsBillsThenInvoicesAndFetchesTheirFiles() {
        // Row 4 is already status 1 with count 5 and keeps both values. Row 2's bill E2 has a
        // stored relation to serial H9, which the expected relations (only H1 and H2) no longer
        // contain.
        List<String> lines = Runs.run("{data:{" + config("s1") + ",rim_expense_relation:[{id:70,expense_id:'E2',serial_no:'H9',resource:'aws'}],"
                + "rim_his_sync_data:[{id:1,clientid:'cl1',expenseid:'E1',type:'1',status:'0'},{id:2,clientid:'cl1',expenseid:'E2',type:'1',status:'0'},"
                + "{id:3,clientid:'cl1',serialno:'H3',type:'2',status:'0'},{id:4,clientid:'cl1',expenseid:'E1',type:'1',status:'1',count:5},"
                + "{id:5,clientid:'cl2',serialno:'H5',type:'2',status:'0'}]}," + SOURCE + ",steps:[" + DATA_LIST + "},{event:'itemClick',key:'start'},{event:'itemClick',key:'showmsg'}]}");
        Runs.assertLine(lines, "tip: ", "处理完成");
        assertEquals(List.of("1", "1", "1", "1", "1"), column("rim_his_sync_data", "status"));
        // Counts trace as follows: bill E1 brings 2 invoices, bill E2 brings 0, rows 3 and 5 bring
        // one invoice each, and row 4 keeps its seeded 5.
        assertEquals(List.of("2", "0", "1", "5", "1"), column("rim_his_sync_data", "count"));
        assertEquals(List.of("H1", "H2"), column("rim_expense_relation", "serial_no"));
        assertEquals(List.of("H1", "H2", "H3", "H5"), column("rim_invoice", "serial_no"));
        // H3 and H5 come from no bill, so their expense id is empty and their status is 1, while
        // H1 and H2 take E1's status 30.
        assertEquals(List.of("E1", "E1", "", ""), column("rim_invoice", "expense_id"));
        assertEquals(List.of("30", "30", "1", "1"), column("rim_invoice", "expense_status"));
        // H1's file F1 exists, giving down_status 1 and a snapshot path; H2's F2 is absent from
        // SOURCE's files, giving 2 and an empty path.
        assertEquals(List.of("1", "2"), column("rim_invoice_file", "down_status"));
        assertEquals(List.of("rim/invoice/H1/F1.pdf", ""), column("rim_invoice_file", "snapshot_url"));
    }

    @Test
    void billsThatCannotBeFetchedAreMarkedFailed() {
        // config("wrong") does not match c1's secret, so fetching the bill fails and its row ends
        // in status 2.
        Runs.run("{data:{" + config("wrong") + ",rim_his_sync_data:[{id:1,clientid:'cl1',expenseid:'E1',type:'1',status:'0'}]},"
                + SOURCE + ",steps:[" + DATA_LIST + "},{event:'itemClick',key:'start'}]}");
        assertEquals(List.of("2"), column("rim_his_sync_data", "status"));
    }

    @Test
    void stopIsShownAndResetMakesRowsPendingAgain() {
        // Only rows 1 and 2 are selected; reset sets both to 0 whatever their status was, while
        // unselected row 3 keeps 1.
        List<String> lines = Runs.run("{data:{rim_his_sync_data:[{id:1,status:'1'},{id:2,status:'2'},{id:3,status:'1'}]},steps:["
                + DATA_LIST + ",selected:[1,2]},{event:'itemClick',key:'stop'},{event:'itemClick',key:'reset'},{event:'itemClick',key:'showmsg'}]}");
        Runs.assertLine(lines, "tip: ", "停止操作");
        Runs.assertLine(lines, "[rim_his_sync_data] refresh");
        assertEquals(List.of("0", "0", "1"), column("rim_his_sync_data", "status"));
    }

    @Test
    void logListTellsWhenSyncIsOff() {
        // With no rim_config row, the log list hides addnew and shows the tip; seeding his_sync
        // with value 1 in the second run leaves no setVisible call.
        List<String> lines = Runs.run("{steps:[" + LOG_LIST + "}]}");
        Runs.assertLine(lines, "setVisible(false): addnew");
        Runs.assertLine(lines, "tip: 当前系统未开启同步数据，请联系管理员确认。");
        Runs.assertNoLine(Runs.run("{data:{rim_config:[{type:'rim_config',key:'his_sync',value:'1'}]},steps:[" + LOG_LIST + "}]}"), "setVisible");
    }

    @Test
    void retryResyncsEachFailedClientDateOnce() {
        // Logs 1 and 2 share client cl1 and the same date, log 3 is the only one for cl2, and log
        // 4 has status 1. The user holds a wildcard permission grant.
        List<String> lines = Runs.run("{context:{userId:'100'},data:{" + config("s1") + ",bos_perm_grant:[{id:1,user:100,entity:'*',perm_item:'*'}],"
                + "rim_his_sync_log:[{id:1,clientid:'cl1',data_date:'2024-03-01',status:'0',deal_times:3,page_no:1,msg:'x'},"
                + "{id:2,clientid:'cl1',data_date:'2024-03-01',status:'0'},{id:3,clientid:'cl2',data_date:'2024-03-02',status:'0'},"
                + "{id:4,clientid:'cl1',data_date:'2024-03-01',status:'1'}]}," + SOURCE + ",steps:["
                + LOG_LIST + ",selected:[1,2,3,4]},{event:'itemClick',key:'retry'}]}");
        Runs.assertLine(lines, "[rim_his_sync_log] refresh");
        // Log 1 ends with status 1, a message counting 2 invoices, and deal_times going from 3 to
        // 1. Log 2, the duplicate of log 1's client and date, stays untouched. Log 3 completes
        // with a count of 0, and log 4 keeps its values.
        assertEquals(List.of("1", "0", "1", "1"), column("rim_his_sync_log", "status"));
        assertEquals(List.of("同步完成，共2张发票。", "", "同步完成，共0张发票。", ""), column("rim_his_sync_log", "msg"));
        assertEquals(List.of("1", "0", "1", "0"), column("rim_his_sync_log", "deal_times"));
        assertEquals(List.of("H1", "H2"), column("rim_expense_relation", "serial_no"));
    }

    @Test
    void retryOfLogsThatDidNotFailDoesNothing() {
        // A selection holding no failed log produces neither a refresh nor any line containing
        // "outside".
        List<String> lines = Runs.run("{context:{userId:'100'},data:{bos_perm_grant:[{id:1,user:100,entity:'*',perm_item:'*'}],"
                + "rim_his_sync_log:[{id:4,status:'1'}]},steps:[" + LOG_LIST + ",selected:[4]},{event:'itemClick',key:'retry'}]}");
        Runs.assertNoLine(lines, "refresh");
        Runs.assertNoLine(lines, "outside");
    }

    @Test
    void manualSyncDialogRefreshesTheListWhenClosed() {
        // The only grant is RIM_MANUAL_SYNC on rim_his_sync_log; addnew opens rim_his_sync as a
        // modal form, and its closed callback refreshes the list.
        List<String> lines = Runs.run("{context:{userId:'100'},data:{bos_perm_grant:[{id:1,user:100,entity:'rim_his_sync_log',perm_item:'RIM_MANUAL_SYNC'}]},"
                + "steps:[" + LOG_LIST + "},{event:'itemClick',key:'addnew'},{event:'closedCallBack',actionId:'rim_his_sync'}]}");
        Runs.assertLine(lines, "showForm rim_his_sync Modal callback=rim_his_sync");
        Runs.assertLine(lines, "[rim_his_sync_log] refresh");
    }

    @Test
    void deleteAndStopAreGatedByTheirPermissions() {
        // The user holds only RIM_SYNC_STOP, so stop (step 2, after the open step) runs. Delete
        // and retry (steps 3 and 4) throw with messages naming their missing permissions.
        List<String> lines = Runs.run("{context:{userId:'100'},data:{bos_perm_grant:[{id:1,user:100,entity:'rim_his_sync_log',perm_item:'RIM_SYNC_STOP'}]},"
                + "steps:[" + LOG_LIST + "},{event:'itemClick',key:'stop'},{event:'itemClick',key:'delete'},{event:'itemClick',key:'retry'}]}");
        Runs.assertNoLine(lines, "step 2 threw");
        Runs.assertLine(lines, "step 3 threw", "删除");
        Runs.assertLine(lines, "step 4 threw", "失败重试");
    }
}
