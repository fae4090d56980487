/*
 * Exercises asynchronous recognition through the V2 message API: asyncAiRecognition uploads a file
 * and stores a pending task, and getAiRecognitionResult reports on tasks by id. BASE seeds org
 * ORG1 (id 100) and fpy client credentials matching the server's client c1. task builds a stored
 * task row with its post data and file info. page builds one recognized page, and the server's
 * recognition map hands these pages back by file name.
 */
package kd.imc.rim.formplugin.message.service.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.Runs;

/** Asynchronous AI recognition and its result, through the V2 message API. */
class AiRecognitionTest {
    /**
     * The fpy client_id and client_secret must match an entry in the server's clients map, or the
     * outside calls are not answered.
     */
    private static final String BASE = "context:{userId:'10',orgId:100},data:{bos_org:[{id:100,number:'ORG1',name:'总部'}],"
            + "imc_config:[{group:'fpy',key:'client_id',value:'c1'},{group:'fpy',key:'client_secret',value:'s1'}]},";

    /**
     * messageId is fixed, and data is spliced in as raw script text.
     */
    private static String call(String type, String data) {
        return "{openApi:'kd.imc.rim.formplugin.message.MessageReceiveV2Plugin',path:'/service',body:{messageType:'" + type
                + "',messageId:'m',data:" + data + "}}";
    }

    /**
     * A task starts PENDING with postnum 0; postData becomes its postdata_tag text.
     */
    private static String task(String taskId, String postData) {
        return "{tasktype:'async_recognition',taskid:'" + taskId + "',status:'PENDING',postnum:0,org:100,postdata_tag:'" + postData
                + "',fileinfo_tag:'{\"1\":{\"snapshotUrl\":\"rim/a.pdf\"}}'}";
    }

    /**
     * basic and amount are raw script fragments, so each page can leave fields out.
     */
    private static String page(int pageNo, String basic, String amount) {
        return "{pageNo:" + pageNo + ",header:{basic:{" + basic + "},buyer:{name:'总部'},seller:{name:'ACME'},amount:{" + amount + "}}}";
    }

    @Test
    void uploadedFileBecomesAPendingTask() {
        // Both uploads send the same base64 content; the second uses png and gives no resource.
        List<String> lines = Runs.run("{" + BASE + "server:{clients:{c1:{secret:'s1'}}},steps:["
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'SU5WT0lDRS1B',fileType:'pdf',resource:'EXP'}") + ","
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'SU5WT0lDRS1B',fileType:'png'}") + "]}");
        Runs.assertLine(lines, "outside async_recognition: 0000");
        // Sorted by id, so index 0 is the first upload.
        List<DynamicObject> tasks = QueryServiceHelper.query("rim_async_recog_task", "taskid,status,postdata_tag,fileinfo_tag", null, "id");
        assertEquals(2, tasks.size());
        Runs.assertLine(lines, "\"data\":\"" + tasks.get(0).getString("taskid") + "\"", "\"status\":true");
        assertEquals("PENDING", tasks.get(0).getString("status"));
        Runs.assertLine(List.of(tasks.get(0).getString("postdata_tag")), "\"collect_type\":\"7\"", "\"orgId\":100", "\"resource\":\"EXP\"");
        Runs.assertLine(List.of(tasks.get(0).getString("fileinfo_tag")), "\"repeatFile\":false", "\"pdfUrl\"");
        // the same content again is marked as a repeated upload
        Runs.assertLine(List.of(tasks.get(1).getString("fileinfo_tag")), "\"repeatFile\":true");
    }

    @Test
    void requestMistakesAreAnsweredWithTheirCodes() {
        // aiDenied lists c1, so the last call, which passes local checks, is refused by the
        // outside service with A0301. The earlier calls fail locally: file type doc, unknown org
        // ORG9, verifyFlag 1 without the field it then needs, and base64 that does not decode. No
        // task row is stored.
        List<String> lines = Runs.run("{" + BASE + "server:{clients:{c1:{secret:'s1'}},aiDenied:['c1']},steps:["
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'SU5W',fileType:'doc'}") + ","
                + call("asyncAiRecognition", "{orgNumber:'ORG9',base64:'SU5W',fileType:'pdf'}") + ","
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'SU5W',fileType:'pdf',verifyFlag:'1'}") + ","
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'%%%',fileType:'pdf'}") + ","
                + call("asyncAiRecognition", "{orgNumber:'ORG1',base64:'SU5W',fileType:'pdf'}") + "]}");
        Runs.assertLine(lines, "\"errorCode\":\"0001\"", "只支持图片或pdf格式");
        Runs.assertLine(lines, "\"errorCode\":\"0001\"", "所传组织编码在");
        Runs.assertLine(lines, "\"errorCode\":\"0001\"", "请填写单据类型");
        Runs.assertLine(lines, "\"errorCode\":\"0001\"", "base64");
        Runs.assertLine(lines, "\"errorCode\":\"A0301\"");
        assertEquals(0, QueryServiceHelper.query("rim_async_recog_task", "id", null).size());
    }

    @Test
    void completedTaskSavesItsInvoicesOnce() {
        // Pages 1 and 2 carry the same invoice number US-1; page 3 is JP-7 without a date.
        String pages = "{'INV-A':[" + page(1, "invoiceNumber:'US-1',invoiceType:'other',invoiceDate:'2024-03-05',currency:'USD'",
                "net:'100',tax:'8'") + "," + page(2, "invoiceNumber:'US-1'", "total:'105'") + ","
                + page(3, "invoiceNumber:'JP-7',invoiceType:'other'", "total:'30'") + "]}";
        // Replacing BASE's first "]}," inserts the two task rows inside data. T1 asks for
        // verifyFlag 1. T2's polls of 1 keeps the server reporting it as running on the first
        // fetch. T9 is known only to the server, and T8 to neither.
        String run = "{" + BASE.replace("]},", "],rim_async_recog_task:[" + task("T1", "{\"orgId\":100,\"resource\":\"EXP\",\"verifyFlag\":\"1\"}") + ","
                + task("T2", "{\"orgId\":100}") + "]},") + "server:{clients:{c1:{secret:'s1'}},recognition:" + pages
                + ",aiTasks:{T1:{client:'c1',file:'INV-A'},T2:{client:'c1',file:'INV-A',polls:1},T9:{client:'c1',file:'INV-A'}}},steps:["
                + call("getAiRecognitionResult", "{orgId:100,taskIds:['T1','T2','T9','T8']}") + ","
                + call("getAiRecognitionResult", "{orgId:100,taskIds:['T1']}") + "]}";
        List<String> lines = Runs.run(run);
        // two pages of US-1 make one invoice whose total is raised to net plus tax (and T1 asks for the compliance check); JP-7 lacks its date
        Runs.assertLine(lines, "\"T1\":{\"fail\":[{", "\"errorCode\":\"2002\"", "\"invoiceNo\":\"JP-7\"",
                "\"invoiceNo\":\"US-1\"", "\"totalAmount\":108", "\"status\":\"PARTIAL_SUCCESS\"");
        Runs.assertLine(lines, "\"invoiceNo\":\"US-1\"", "\"verifyResult\":{\"result\":\"1\",\"errors\":[]}");
        Runs.assertLine(lines, "\"T2\":{\"status\":\"PROCESSING\"}");
        Runs.assertLine(lines, "\"T9\":{\"description\":\"任务号在", "\"status\":\"FAILED\"}");
        Runs.assertLine(lines, "\"T8\":{\"description\":\"任务不存在\",\"status\":\"FAILED\"}");
        // The second fetch of T1 adds no row, so only US-1 is stored, and T1 is marked COMPLETED.
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id", null).size());
        assertEquals("COMPLETED", QueryServiceHelper.queryOne("rim_async_recog_task", "status",
                new kd.bos.orm.query.QFilter("taskid", "=", "T1").toArray()).getString("status"));
    }

    @Test
    void moreThanTenTaskIdsAreRefused() {
        // Eleven ids exceed the limit of 10; a call without taskIds answers the same code with a
        // generic parameter error.
        List<String> lines = Runs.run("{" + BASE + "steps:[" + call("getAiRecognitionResult",
                "{orgId:100,taskIds:['1','2','3','4','5','6','7','8','9','10','11']}") + "," + call("getAiRecognitionResult", "{orgId:100}") + "]}");
        Runs.assertLine(lines, "\"errorCode\":\"0003\"", "taskIds最多一次10笔");
        Runs.assertLine(lines, "\"errorCode\":\"0003\"", "\"message\":\"参数错误\"");
    }
}
