/*
 * Tests how the AI customer-service form opens. The context, user, config rows and enterprise data
 * stay fixed, and only the stored client secret varies. It either equals the secret the host
 * server registers for client c1 or it does not.
 */
package kd.imc.rim.formplugin.ai;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.imc.rim.Runs;

class ImcAiCustomerServicePluginTest {
    /**
     * The secret becomes the fpy client_secret config value, while the server entry for client c1
     * expects s1.
     */
    private static String run(String secret) {
        return "{context:{userId:'100',tenantId:'t1',accountId:'a1'},data:{bos_user:[{id:100,name:'张三'}],"
                + "imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'" + secret + "'},"
                + "{group:'fpy',key:'encrypt_key',value:'k1'},{group:'sidebar',key:'open_mode',value:'1'}],"
                + "bdm_enterprise_baseinfo:[{id:9,number:'9144',name:'乙公司'}],bdm_invoice_permission:[{id:1,epinfo:9,authstate:'1',servergroup:'1'}]},"
                + "server:{clients:{c1:{secret:'s1',encrypt_key:'k1'}}},"
                + "steps:[{open:'kd.imc.rim.formplugin.ai.ImcAiCustomerServicePlugin',form:'rim_ai',appId:'rim',caption:'发票查询'}]}";
    }

    @Test
    void encryptedContextOpensTheCustomerServiceWithoutALicensedProduct() {
        // With the matching secret, setData carries the init fields plus the greeting with the
        // user's name, the tax number 9144, sidebar mode 1 and licensed false.
        List<String> lines = Runs.run(run("s1"));
        Runs.assertLine(lines, "aicustomcontrolap setData", "\"errCode\":\"0000\"", "\"eventKey\":\"init\"", "\"customerKey\":\"k1\"",
                "\"greeting\":\"您好，张三！这里是rim·发票查询智能客服\"", "\"taxNo\":\"9144\"", "\"sidebar\":\"1\"",
                "\"licensed\":false");
    }

    @Test
    void refusedTokenLeavesOnlyTheInitFields() {
        // A mismatched secret makes the outside ai_send_info call answer 0002. setData still goes
        // out with errCode 0000 and the customer key, but without any greeting.
        List<String> lines = Runs.run(run("wrong"));
        Runs.assertLine(lines, "outside ai_send_info: 0002");
        Runs.assertLine(lines, "aicustomcontrolap setData", "\"errCode\":\"0000\"", "\"customerKey\":\"k1\"");
        Runs.assertNoLine(lines, "greeting");
    }
}
