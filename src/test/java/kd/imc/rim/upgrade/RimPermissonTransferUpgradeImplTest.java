/*
 * Runs the permission transfer upgrade once and checks which stored grants gain copies under new
 * permission items.
 */
package kd.imc.rim.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

class RimPermissonTransferUpgradeImplTest {
    @Test
    void grantedItemsAreCopiedToTheNewItems() {
        // User 10's single grant at org 0 grows to 13 rows. User 11's grant at org 100 gains the
        // two items checked below. User 12's grant of item 'x' is left as its one row.
        List<String> lines = Runs.run("{data:{bos_perm_grant:[{user:10,org:0,entity:'rim_invoice',perm_item:'47150e89000000ac'},"
                + "{user:11,org:100,entity:'rim_invoice',perm_item:'23+Y3P5F6LEE'},{user:12,entity:'rim_invoice',perm_item:'x'}]},"
                + "steps:[{upgrade:'kd.imc.rim.upgrade.RimPermissonTransferUpgradeImpl',ver:'1'}]}");
        Runs.assertLine(lines, "\"success\":true", "升级执行完毕");
        assertEquals(13, QueryServiceHelper.query("bos_perm_grant", "id", new QFilter("user", "=", 10L).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bos_perm_grant", "id",
                new QFilter[]{new QFilter("user", "=", 11L), new QFilter("perm_item", "in", new String[]{"4XIC9/G1M+EX", "4XIC=U3/INF="})}).size());
        assertEquals(1, QueryServiceHelper.query("bos_perm_grant", "id", new QFilter("user", "=", 12L).toArray()).size());
    }
}
