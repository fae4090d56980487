/*
 * Runs five ExpenseAction methods in one host run. It checks that each printed reply is JSON with
 * errcode 0000, and that the test and del methods return their own success messages.
 */
package kd.imc.rim.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.imc.rim.Runs;

class ExpenseActionTest {
    @Test
    void everyActionRepliesWithSuccessJson() {
        List<String> lines = Runs.run("{steps:[{action:'kd.imc.rim.actions.ExpenseAction',method:'test',params:{expenseId:'E1'}},"
                + "{action:'kd.imc.rim.actions.ExpenseAction',method:'save'},{action:'kd.imc.rim.actions.ExpenseAction',method:'del'},"
                + "{action:'kd.imc.rim.actions.ExpenseAction',method:'invoiceCheck'},{action:'kd.imc.rim.actions.ExpenseAction',method:'invoicequery'}]}");
        // One printed line per step, so exactly five lines means each method replied once.
        assertEquals(5, lines.size());
        for (String line : lines) {
            // Each line has a prefix ending in "): ". The JSON body starts three characters past
            // its index, which is the length of that separator.
            String body = line.substring(line.indexOf("): ") + 3);
            assertEquals("0000", JSON.parseObject(body).getString("errcode"));
        }
        Runs.assertLine(lines, "action test", "自定义返回测试成功。");
        Runs.assertLine(lines, "action del", "删除单据成功。");
    }
}
