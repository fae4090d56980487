// Stand-in for the invoice cloud's AI document recognition (async tasks), answered from the run's ledger.
package outside;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ledger keys used here: {@code recognition} {file text: [page …]} (the pages the AI reads from a file with that
 * content; a page is {pageNo, header {basic {invoiceNumber, invoiceType, invoiceDate, currency …}, buyer {name, taxNo},
 * seller {name, taxNo}, amount {total, net, tax}}, items}), {@code aiDenied} [client_id …] (clients without the
 * recognition entitlement), {@code aiProcessingPolls} (how many result queries a new task answers PROCESSING, default 0)
 * and {@code aiTasks} {taskId: {client, file, polls}} (the tasks accepted; a run may seed earlier ones).
 */
public final class AiApis {
    private AiApis() {
    }

    private static JSONObject tasks() {
        JSONObject tasks = OutsideServer.ledger().getJSONObject("aiTasks");
        if (tasks == null) {
            tasks = new JSONObject();
            OutsideServer.ledger().put("aiTasks", tasks);
        }
        return tasks;
    }

    /** Accepts a multipart upload (field "file") as a recognition task and answers its task id. */
    public static JSONObject async_recognition(OutsideServer.Call call) {
        String client = call.client();
        if (client == null) {
            return OutsideServer.noToken();
        }
        JSONArray denied = OutsideServer.ledger().getJSONArray("aiDenied");
        if (denied != null && denied.contains(client)) {
            return OutsideServer.result("A0301", "无文档智能取数服务权益", null);
        }
        String file = filePart(call);
        if (file == null || file.isEmpty()) {
            return OutsideServer.result("A0410", "文件为空", null);
        }
        String taskId = "T" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject task = new JSONObject();
        task.put("client", client);
        task.put("file", file);
        task.put("polls", OutsideServer.ledger().getIntValue("aiProcessingPolls"));
        tasks().put(taskId, task);
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        return OutsideServer.success(data);
    }

    /** The state of each task in {taskIds}: PROCESSING, COMPLETED with {result {data: pages}}, or FAILED. */
    public static JSONObject get_async_recognition_result(OutsideServer.Call call) {
        String client = call.client();
        if (client == null) {
            return OutsideServer.noToken();
        }
        JSONArray ids = call.json().getJSONArray("taskIds");
        JSONObject recognition = OutsideServer.ledger().getJSONObject("recognition");
        JSONObject data = new JSONObject(true);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject task = tasks().getJSONObject(ids.getString(i));
            JSONObject state = new JSONObject(true);
            JSONArray pages = task == null || recognition == null ? null : recognition.getJSONArray(task.getString("file"));
            if (task == null || !client.equals(task.getString("client"))) {
                state.put("status", "FAILED");
                state.put("errorMessage", "任务不存在");
            } else if (task.getIntValue("polls") > 0) {
                task.put("polls", task.getIntValue("polls") - 1);
                state.put("status", "PROCESSING");
            } else if (pages == null) {
                state.put("status", "FAILED");
                state.put("errorMessage", "未识别到票据");
            } else {
                state.put("status", "COMPLETED");
                JSONObject result = new JSONObject();
                result.put("data", pages);
                state.put("result", result);
            }
            data.put(ids.getString(i), state);
        }
        return OutsideServer.success(data);
    }

    /** The text of the multipart part that carries a file name. */
    private static String filePart(OutsideServer.Call call) {
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(at + 9))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("filename=")) {
                String content = part.substring(split + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
