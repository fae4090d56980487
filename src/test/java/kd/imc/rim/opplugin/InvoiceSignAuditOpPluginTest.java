/*
 * Runs the sign audit on three expense bills and checks that only the bill with unsigned related
 * invoices fails.
 */
package kd.imc.rim.opplugin;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

class InvoiceSignAuditOpPluginTest {
    @Test
    void billWithUnsignedInvoicesIsStopped() {
        List<String> lines = Runs.run("{data:{rim_invoice:[{serial_no:'S1',original_state:'0'},{serial_no:'S2',original_state:'1'},"
                + "{serial_no:'S3',original_state:'0'}],rim_expense_relation:[{expense_id:'100',serial_no:'S1'},"
                + "{expense_id:'100',serial_no:'S3'},{expense_id:'200',serial_no:'S2'}]},"
                + "steps:[{operation:'kd.imc.rim.opplugin.invoice.InvoiceSignAuditOpPlugin',op:'audit',entity:'rim_invoice',"
                + "rows:[{id:100},{id:200},{id:300}]}]}");
        // Bill 100 links S1 and S3, both with original_state '0', so it fails with a count of 2.
        // Bill 200 links the signed S2 and bill 300 links nothing, so both pass.
        Runs.assertLine(lines, "on row 1", "2个发票未签收。");
        Runs.assertLine(lines, "audit: 2 passed, 1 failed");
    }
}
