/*
 * Drives the invoice query page through scripted runs and checks the lines they print: the type
 * tree built at start, the list opened for a clicked node with its filters, and what happens when
 * that list closes. Each run opens the plug-in on form rim_personticket_query with the given
 * params, fires initialize and then afterCreateNewData, and then runs any extra steps. The shared
 * data holds four invoice classes, four invoices of users 1 and 2, one invoice type, and an
 * enterprise of org 100 whose tax number has period 202405 on the server.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

/**
 * The invoice tree page: refused by the licence check, its own events are fired behind the check.
 */
class PersonTicketQueryPluginTest {
    private static final String DATA = "data:{rim_invoice_class:[{id:501,name:'差旅'},{id:502,name:'餐饮'},"
            + "{id:503,name:'停用',enable:'0'},{id:504,name:'办公'}],"
            + "rim_invoice:[{id:1,delete:'1',collect_user_entry:[{collect_user:1}],mul_class:[501,502]},"
            + "{id:2,delete:'1',collect_user_entry:[{collect_user:1}],mul_class:[503]},"
            + "{id:3,delete:'0',collect_user_entry:[{collect_user:1}],mul_class:[504]},"
            + "{id:4,delete:'1',collect_user_entry:[{collect_user:2}],mul_class:[504]}],"
            + "rim_invoice_type:[{id:3,name:'专票'}],rim_enterprise:[{org:100,tax_no:'TAX1'}]},"
            + "server:{taxpayers:{TAX1:{taxPeriod:'202405'}}},";

    /**
     * The context is user 1 in org 100, which matches the invoice owner and the enterprise in
     * DATA. The steps text is pasted after the two lifecycle events, so it must be empty or begin
     * with a comma.
     */
    private static List<String> run(String params, String steps) {
        return Runs.run("{context:{userId:'1',orgId:100}," + DATA + "steps:[{open:'kd.imc.rim.formplugin.query.PersonTicketQueryPlugin',"
                + "form:'rim_personticket_query',params:" + params + "},{event:'lifecycle',method:'initialize'},"
                + "{event:'lifecycle',method:'afterCreateNewData'}" + steps + "],print:['rim_enterprise']}");
    }

    @Test
    void treeListsTheUsersEnabledClassesOrTheQueryTypesInvoiceTypes() {
        List<String> lines = run("{querytype:'person_ticket'}", "");
        Runs.assertLine(lines, "open cancelled: 产品未授权");
        // Only user 1's invoices with delete '1' count here. Invoice 1 gives 501 and 502, invoice
        // 2's class 503 has enable '0', invoice 3 has delete '0', and invoice 4 belongs to user 2,
        // so 504 never appears.
        Runs.assertLine(lines, "typetree addNodes: 0=全部 501=差旅 502=餐饮");
        Runs.assertNoLine(lines, "504=");
        Runs.assertLine(run("{querytype:'recorded'}", ""), "typetree addNodes: 0=全部 3=专票 4=增值税电子专用发票");
    }

    @Test
    void nodeClickShowsTheListWithItsFilters() {
        Runs.assertLine(run("{querytype:'person_ticket'}", ",{event:'treeNodeClick',node:'502'}"),
                "showForm bos_list billFormId=rim_invoice filters=[mul_class.fbasedataid_id = 502, tenant_no = tenant, delete = 1]",
                "InContainer in data_flex", "\"invoicetype\":\"0\"");
        List<String> lines = run("{querytype:'deduction',filters:{tax_period:'2024-05-01',org:100,transport_flag:'1'}}",
                ",{event:'treeNodeClick',node:'3'}");
        // Org 100 and transport_flag '1' in the parent filters add org, deduction_flag and
        // transport_deduction conditions to the node's filter. The enterprise's skssq comes from
        // the server's period for TAX1.
        Runs.assertLine(lines, "filters=[invoice_type = 3, check_status in [1, 4]", "org = 100", "deduction_flag = 1",
                "transport_deduction in [1, 2]");
        Runs.assertLine(lines, "rim_enterprise:", "\"skssq\":\"202405\"");
    }

    @Test
    void parentFiltersWithoutOrgAskNoTaxPeriod() {
        List<String> lines = run("{querytype:'deduction',filters:{tax_period:'2024-05-01'}}", "");
        Runs.assertLine(lines, "filters=[invoice_type in [", "tax_period = ", "total_tax_amount > 0");
        Runs.assertNoLine(lines, "org = ");
        Runs.assertNoLine(lines, "outside dk_tax_period");
    }

    @Test
    void listClosingClosesOrRefreshesThePage() {
        List<String> lines = run("{querytype:'person_ticket'}", ",{event:'closedCallBack',actionId:'bos_list',returnData:'refresh'},"
                + "{event:'closedCallBack',actionId:'bos_list',returnData:'close'}");
        Runs.assertLine(lines, "[rim_personticket_query] close");
        assertEquals(2, lines.stream().filter(l -> l.contains("showForm bos_list")).count());
    }
}
