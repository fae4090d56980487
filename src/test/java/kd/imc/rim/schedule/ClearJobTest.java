/*
 * Runs the clear job once over rows of five log and temp tables, each dated relative to now, then
 * checks which primary keys survive in each table.
 */
package kd.imc.rim.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

class ClearJobTest {
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static List<Object> ids(String entity) {
        return QueryServiceHelper.queryPrimaryKeys(entity, null, null, 0);
    }

    @Test
    void onlyRowsPastTheirRetentionAreDeleted() {
        // Each table gets one row that goes and one that stays. The down log uses the 10 days from
        // rim_clear_date, and the select log is cut between 44 and 46 days. Leqi purpose rows go
        // only when handle_status is '1', and the 2-day-old temp file goes while today's stays,
        // with the stored files for both supplied.
        Runs.run("{data:{rim_config:[{type:'rim_clear_date',key:'t_rim_down_log',value:'10'},{type:'rim_config',key:'checkdate',value:'3'}],"
                + "rim_down_log:[{id:1,createtime:'" + daysAgo(11) + "'},{id:2,createtime:'" + daysAgo(9) + "'}],"
                + "rim_select_log:[{id:3,create_time:'" + daysAgo(46) + "'},{id:4,create_time:'" + daysAgo(44) + "'}],"
                + "rim_leqi_purpose:[{id:5,handle_status:'1',createtime:'" + daysAgo(6) + "'},{id:6,handle_status:'0',createtime:'" + daysAgo(6) + "'}],"
                + "rim_check_result:[{id:7,check_time:'" + daysAgo(9) + "'},{id:8,check_time:'" + daysAgo(11) + "'}],"
                + "rim_temp_file:[{id:9,path:'tmp/a.pdf',createtime:'" + daysAgo(2) + "'},{id:10,path:'tmp/b.pdf',createtime:'" + daysAgo(0) + "'}]},"
                + "files:{'tmp/a.pdf':'a','tmp/b.pdf':'b'},steps:[{task:'kd.imc.rim.schedule.invoicehisdata.ClearJob'}]}");
        assertEquals(List.of(2L), ids("rim_down_log"));
        assertEquals(List.of(4L), ids("rim_select_log"));
        assertEquals(List.of(6L), ids("rim_leqi_purpose"));
        // the check-result retention has a 10-day floor, so a configured 3 keeps the 9-day-old row
        assertEquals(List.of(7L), ids("rim_check_result"));
        assertEquals(List.of(10L), ids("rim_temp_file"));
    }
}
