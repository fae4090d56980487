/*
 * Covers three sync tasks, each in its own run. The history download callable saves invoices per
 * client account and records its progress in the cache. The image notify task re-sends unlock
 * notifications. The blacklist task syncs rim_tax_blacklist from the server. Each run seeds the
 * store from its own data, as the last blacklist run shows by ending with the seeded rows.
 */
package kd.imc.rim.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

/** History invoices, image notify retry and tax blacklist sync. */
class SyncTasksTest {
    /**
     * The %s takes extra imc_config rows, here the sync start date. The store starts with 91A and
     * 91C. The server has 91A and 91B active (status 1) and 91C inactive, updated in January,
     * February and March.
     */
    private static final String BLACKLIST = "{data:{imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'s1'}%s],"
            + "rim_tax_blacklist:[{id:1,tax_no:'91A',name:'甲'},{id:2,tax_no:'91C',name:'丙'}]},"
            + "server:{clients:{c1:{secret:'s1'}},blacklist:[{taxNo:'91A',name:'甲',updateDate:'2024-01-05',status:'1'},"
            + "{taxNo:'91B',name:'乙',updateDate:'2024-02-01',status:'1'},{taxNo:'91C',name:'丙',updateDate:'2024-03-01',status:'0'}]},"
            + "steps:[{task:'kd.imc.rim.schedule.taxBlacklist.TaxBlackListSynTask'}]}";

    /**
     * Orders the tax numbers by tax_no, so the comparisons do not depend on insertion order.
     */
    private static List<String> blacklist() {
        List<String> taxNos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rim_tax_blacklist", "tax_no", null, "tax_no")) {
            taxNos.add(row.getString("tax_no"));
        }
        return taxNos;
    }

    @Test
    void historyPagesAreSavedUnderTheClientsOrg() {
        StringBuilder history = new StringBuilder();
        // Builds 301 ordinary invoices, H1 to H301, which with X of type '99' make 302 server
        // entries for client c2.
        for (int i = 1; i <= 301; i++) {
            history.append("{invoiceType:'electric_ordinary',invoiceNo:'H").append(i).append("',invoiceDate:'2024-05-01'},");
        }
        // Client c2's secret matches the server's. Client c3 is configured with 'wrong' against
        // the server's s3, so history row 2 is refused.
        List<String> lines = Runs.run("{data:{imc_config:[{group:'fpy_200',key:'client_id',value:'c2'},{group:'fpy_200',key:'client_secret',value:'s2'},"
                + "{group:'fpy_300',key:'client_id',value:'c3'},{group:'fpy_300',key:'client_secret',value:'wrong'}],"
                + "bos_org:[{id:100},{id:200},{id:300}],rim_history_data:[{id:1,client_id:'c2',org:200},{id:2,client_id:'c3',org:300}],"
                + "rim_invoice:[{id:9,invoice_code:'',invoice_no:'H1',org:100}]},"
                + "server:{clients:{c2:{secret:'s2'},c3:{secret:'s3'}},history:{c2:[" + history + "{invoiceType:'99',invoiceNo:'X'}]}},"
                + "steps:[{callable:'kd.imc.rim.schedule.invoicehisdata.task.InvoiceHisDataTask',entity:'rim_history_data',pk:1},"
                + "{callable:'kd.imc.rim.schedule.invoicehisdata.task.InvoiceHisDataTask',entity:'rim_history_data',pk:2}]}");
        Runs.assertLine(lines, "InvoiceHisDataTask result", "0000", "下载发票数据成功。");
        // a refused account ends in the task's own failure reply
        Runs.assertLine(lines, "InvoiceHisDataTask result", "0002", "下载发票数据失败");
        // From the 302 entries, H1 is already in the pool under org 100 and X has type '99'. That
        // leaves 300 saved under org 200, the org of history row 1.
        assertEquals(300, QueryServiceHelper.query("rim_invoice", "id", new QFilter("org", "=", 200L).toArray()).size());
        // an invoice already in the pool keeps its org
        assertEquals(100L, QueryServiceHelper.queryOne("rim_invoice", "org", new QFilter("id", "=", 9L).toArray()).getLong("org"));
        JSONObject progress = JSON.parseObject(CacheHelper.get("rim_history_data")).getJSONObject("c2");
        // The cache entry keyed by c2 ends with status 3, count 302 (equal to all server entries,
        // the unsaved ones included) and pageNo 2.
        assertEquals("3 302 2", progress.getString("status") + " " + progress.getString("count") + " " + progress.getString("pageNo"));
    }

    @Test
    void unlockedImageNotificationsAreSentAgainWithinTheWindow() {
        String now = DownloadTasksTest.hoursAgo(1);
        // notify_last_date is 10. BX1 and BX2 were posted an hour ago and BX3 twelve days ago.
        // Only BX1 has its error cleared, as it is now locked on the server and inside the window.
        // BX2 is still unlocked, and BX3 is outside the window although it is locked.
        Runs.run("{data:{imc_config:[{group:'rim_config',key:'notify_last_date',value:'10'}],"
                + "rim_notify_log_detail:[{id:1,param:'{\"billNo\":\"BX1\"}',post_data:'" + now + "',error_info:'unlock'},"
                + "{id:2,param:'{\"billNo\":\"BX2\"}',post_data:'" + now + "',error_info:'unlock'},"
                + "{id:3,param:'{\"billNo\":\"BX3\"}',post_data:'" + DownloadTasksTest.hoursAgo(24 * 12) + "',error_info:'unlock'}]},"
                + "server:{image_bills:{BX1:'lock',BX2:'unlock',BX3:'lock'}},steps:[{task:'kd.imc.rim.schedule.expense.InvoiceImageNotifyUnlockTask'}]}");
        List<String> errors = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("rim_notify_log_detail", "error_info", null, "id")) {
            errors.add(row.getString("error_info"));
        }
        assertEquals(List.of("", "unlock", "unlock"), errors);
    }

    @Test
    void blacklistFullSyncReplacesAndIncrementalSyncApplies() {
        // 'init' starts a full sync that keeps only active server rows, so 91C is dropped, and
        // today's date is stored as the new start.
        Runs.run(String.format(BLACKLIST, ",{group:'rim_syn_taxblacklist',key:'updatetime',value:'init'}"));
        assertEquals(List.of("91A", "91B"), blacklist());
        assertEquals(kd.imc.rim.common.utils.DateUtils.format(new java.util.Date()), ImcConfigUtil.getValue("rim_syn_taxblacklist", "updatetime"));

        // From 2024-01-31 only later changes apply. 91B is added and 91C, inactive since March, is
        // removed, while the earlier 91A stays.
        Runs.run(String.format(BLACKLIST, ",{group:'rim_syn_taxblacklist',key:'updatetime',value:'2024-01-31'}"));
        assertEquals(List.of("91A", "91B"), blacklist());

        // without a start date nothing is synced
        Runs.run(String.format(BLACKLIST, ""));
        assertEquals(List.of("91A", "91C"), blacklist());
    }
}
