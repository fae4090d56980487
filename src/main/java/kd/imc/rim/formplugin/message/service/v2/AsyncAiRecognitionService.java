/*
 * Handles an asynchronous AI recognition request: it validates the input, uploads the file, sends
 * the file to a remote recognition endpoint and, when a task id comes back, stores a PENDING task
 * record. doBusiness drives the flow. checkParam resolves orgId and throws MsgException on bad
 * input. The upload yields a storage path and bytes, syncUploadSubFile produces per-page
 * duplicate-check results, and postResult posts the bytes with an org-specific access token.
 * Failures inside the main try become ApiResult.fail with an error code, and only a successful
 * post leads to saveTask, which persists the request parameters and the page results together.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.tuple.Pair;

public class AsyncAiRecognitionService extends AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(AsyncAiRecognitionService.class);

    private RecognitionCheckService recognitionCheckService = RecognitionCheckService.getInstance();
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    // 建联超时时间
    private static final int connectionTimeout = 3000;
    // RPC超时时间
    private static final int readTimeout = 60000;

    /**
     * The request object is serialized to JSON and parsed back into a JSONObject so fields can be
     * read and added. Empty JSON returns A0410 and unparseable JSON returns 0003.
     */
    @Override
    public ApiResult doBusiness(Object reqObject) {
        RecognitionCheckAPIService apiService = RecognitionCheckAPIService.getInstance();
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("异步ai识别接口-请求参数：{}：", json);
        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ResManager.loadKDString("请求必填参数为空", "AiRecognitionResultService_4", "imc-rim-common", new Object[0]), "A0410");
        }

        JSONObject param;
        try {
            param = JSONObject.parseObject(json);
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数错误", "ErrorCodeConstant_3", "imc-rim-common", new Object[0]), "0003");
        }
        // Tags the parameters with the operation name before they are handed to the upload and
        // business-parameter helpers below.
        param.put("rim_operate_method", "asyncAiRecognition");
        // 参数校验
        checkParam(param);
        // The derived file name depends on fileType and is written back into param, so it is also
        // saved with the task's post data.
        String fileName = RecognitionCheckAPIService.fileName(param.getString("fileType"));
        param.put("fileName", fileName);
        try {
            // 获取文件路径、文件流，上传文件
            Pair<String, byte[]> pair = apiService.upFile(param, fileName);
            // 文件路径
            String path = pair.getLeft();
            // 获取税务API调用或存入附件的一些参数
            JSONObject businessParam = RecognitionCheckAPIService.getBusinessParam(param);
            // Business parameters are merged into param before fileByte is added, so the byte
            // array exists only in businessParam and never reaches the saved task data.
            param.putAll(businessParam);
            businessParam.put("fileByte", pair.getRight());

            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(path, fileName, pair.getRight(), "2");
            fileEntity.setFileByte(pair.getRight());
            // The result is keyed by page number and later becomes the duplicate-check info stored
            // with the task.
            Map<Integer, Object> resultMap = recognitionCheckService.syncUploadSubFile(fileEntity);

            // An empty token ends the request with 0002 before any recognition call is made.
            String token = AwsFpyService.newInstance().getAccessToken(param.getLong("orgId"));
            if (StringUtils.isEmpty(token)) {
                return ApiResult.fail(ResManager.loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common", new Object[0]), "0002");
            }
            // 执行AI识别
            long start = System.currentTimeMillis();
            byte[] fileBytes = pair.getRight();
            if (fileBytes == null) {
                // When the upload returned no bytes, the stored attachment is opened through the
                // attachment file service and decoded; try-with-resources closes the stream after
                // it is read into memory.
                try (final InputStream pathStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(pair.getLeft()), null)) {
                    fileBytes = FileUtils.getByte(pathStream);
                }
            }
            ApiResult result = postResult(fileBytes, token, fileName);
            long end = System.currentTimeMillis();
            LOGGER.info("异步ai识别接口-处理时间：{}：", (end - start));
            // A failed post is returned as-is and no task record is written.
            if (result.getSuccess()) {
                // 查重信息
                JSONObject fileInfo = getFileDealResult(resultMap);
                // 针对pdf文件，记录pdfUrl
                if ("1".equals(param.getString("fileType")) || "pdf".equals(param.getString("fileType"))) {
                    fileInfo.put("pdfUrl", path);
                }
                // The result data is the taskId string set by postResult.
                saveTask(result.getData(), fileInfo, param);
            }
            return result;
        } catch (Exception e) {
            // MsgException raised inside the try keeps its own message and code; any other
            // exception is logged and reported as B0001.
            if (e instanceof kd.imc.rim.common.message.exception.MsgException) {
                return ApiResult.fail(((kd.imc.rim.common.message.exception.MsgException) e).getErrorMsg(), ((kd.imc.rim.common.message.exception.MsgException) e).getErrorCode());
            }
            LOGGER.info("AsyncAiRecognitionService exception:", e);
            return ApiResult.fail(ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common", new Object[0]), "B0001");
        }
    }

    /**
     * Builds a JSONObject keyed by the page number as a string. For example, {1: entity, 2: null}
     * yields only key "1", because null pages are skipped. A null map yields an empty object.
     */
    private JSONObject getFileDealResult(Map<Integer, Object> fileDealResult) {
        if (fileDealResult == null) {
            return new JSONObject();
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<Integer, Object> entry : fileDealResult.entrySet()) {
            int pageNumber = entry.getKey();
            Object entity = entry.getValue();
            // entity为null时不进行展示
            if (entity != null) {
                result.put(String.valueOf(pageNumber), RecognitionCheckService.getUploadResult(entity));
            }
        }
        return result;
    }

    // 保存异步识别任务
    private void saveTask(Object taskId, JSONObject fileResult, JSONObject param) {
        // A null taskId means there is nothing to track, so no record is written.
        if (taskId == null) {
            return;
        }
        DynamicObject recogTask = BusinessDataServiceHelper.newDynamicObject("rim_async_recog_task");
        // 记录类型
        recogTask.set("tasktype", "async_recognition");
        // 任务号
        recogTask.set("taskid", taskId);
        // 查询post参数
        param.remove("base64");
        // Removing base64 above keeps the file content out of the stored post data; this also
        // changes the caller's param object, which doBusiness does not read after this call.
        recogTask.set("postdata_tag", param);
        // 发票查重结果
        recogTask.set("fileinfo_tag", fileResult);
        // 任务状态
        recogTask.set("status", "PENDING");
        // postNum
        recogTask.set("postnum", 0);
        // 组织
        recogTask.set("org", param.getLong("orgId"));
        // 创建人
        recogTask.set("creator", RequestContext.get().getCurrUserId());
        // 创建时间
        recogTask.set("createtime", new Date());
        // 修改时间
        recogTask.set("modifytime", new Date());
        // Saves one new record that starts with status PENDING and postnum 0.
        SaveServiceHelper.save(new DynamicObject[]{recogTask});
    }


    /**
     * Posts the bytes as multipart form data with fixed body fields and the connect and read
     * timeouts defined above, then maps the response. An empty reply gives C0110, errcode A0301
     * gives the entitlement message, and any other non-0000 errcode returns the remote description
     * and code. Any exception, including null bytes reaching the stream constructor, gives B0001.
     */
    private ApiResult postResult(byte[] fileBytes, String token, String fileName) {
        Map<String, String> headers = Maps.newHashMap();
        headers.put("client-platform", "common");
        Map<String, Object> bodyMap = Maps.newHashMap();
        bodyMap.put("templateId", "1");
        bodyMap.put("cutImage", false);
        bodyMap.put("analysis", "all");
        try (ByteArrayInputStream valueInputStream = new ByteArrayInputStream(fileBytes)) {
            String url = AwsFpyService.newInstance().getUrl("async_recognition", token);
            String postResultStr = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(), headers,
                    valueInputStream, fileName, bodyMap, connectionTimeout, readTimeout);
            LOGGER.info("异步识别接口返回结果：{}", postResultStr);
            if (StringUtils.isEmpty(postResultStr)) {
                return ApiResult.fail(ResManager.loadKDString("RPC服务出错", "AiRecognitionResultService_5", "imc-rim-common", new Object[0]), "C0110");
            }

            JSONObject postResultObj = JSONObject.parseObject(postResultStr);
            if ("A0301".equals(postResultObj.get("errcode"))) {
                //当前税号无文档智能取数服务权益，请联系销售处理。
                return ApiResult.fail(ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。", "AwsRecognitionService_1", "imc-rim-common", new Object[0]), "A0301");
            } else if ("0000".equals(postResultObj.getString("errcode"))) {
                // errcode 0000 without a data object is still treated as a failure, with code
                // 0003.
                JSONObject data = postResultObj.getJSONObject("data");
                if (data == null) {
                    return ApiResult.fail(ResManager.loadKDString("获取任务号为空", "AsyncAiRecognitionService_1", "imc-rim-common", new Object[0]), "0003");
                }
                String taskId = data.getString("taskId");
                // If data has no taskId, the success result carries null and saveTask then writes
                // no record.
                ApiResult success = ApiResult.success(taskId);
                success.setErrorCode("0000");
                return success;
            } else {
                return ApiResult.fail(postResultObj.getString("description"), postResultObj.getString("errcode"));
            }
        } catch (Exception e) {
            LOGGER.info("AsyncAiRecognitionService postResult exception:{}", e);
            return ApiResult.fail(ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common", new Object[0]), "B0001");
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws MsgException with code 0001. Only
     * the org lookup changes rcParam, by adding orgId.
     */
    private void checkParam(JSONObject rcParam) {
        // resource is optional but limited to 50 characters, so a 51-character value fails.
        if (StringUtils.isNotEmpty(rcParam.getString("resource")) && rcParam.getString("resource").length() > 50) {
            throw new MsgException("0001", ResManager.loadKDString("resource超出长度，限定50个字符内", "RecognitionCheckAPIService_13",
                    "imc-rim-common", new Object[0]));
        }

        if (StringUtils.isEmpty(rcParam.getString("orgNumber"))) {
            throw new MsgException("0001", ResManager.loadKDString("组织编码为空", "RecognitionCheckAPIService_11", "imc-rim-common", new Object[0]));
        }
        QFilter orgNumberFilter = new QFilter("number", "=", rcParam.getString("orgNumber"));
        // The organization number must match a bos_org record; its id becomes orgId.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{orgNumberFilter});
        if (dynamicObject == null) {
            throw new MsgException("0001", ResManager.loadKDString("所传组织编码在星瀚不存在", "AsyncAiRecognitionService_4", "imc-rim-common", new Object[0]));
        } else {
            rcParam.put("orgId", dynamicObject.getLong("id"));
        }

        // At least one of base64 or fileDownUrl must be present.
        if (StringUtils.isEmpty(rcParam.getString("base64")) && StringUtils.isEmpty(rcParam.getString("fileDownUrl"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件信息为空。", "RecognitionCheckAPIService_5", "imc-rim-common", new Object[0]));
        }

        if (StringUtils.isEmpty(rcParam.getString("fileType"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件类型为空", "RecognitionCheckAPIService_6", "imc-rim-common", new Object[0]));
        }
        // Only these six exact, case-sensitive values pass; for example, "PDF" or "gif" is
        // rejected.
        if (!Arrays.asList("1", "2", "pdf", "png", "jpg", "jpeg").contains(rcParam.getString("fileType"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件格式错误，只支持图片或pdf格式", "AsyncAiRecognitionService_5", "imc-rim-common", new Object[0]));

        }

        // billType is required only when verifyFlag is "1", and it must then match the number of a
        // rim_expense_type record.
        if ("1".equals(rcParam.getString("verifyFlag"))) {
            if (StringUtils.isEmpty(rcParam.getString("billType"))) {
                throw new MsgException("0001", ResManager.loadKDString("如需返回合规性校验结果，请填写单据类型。", "RecognitionCheckAPIService_8", "imc-rim-common", new Object[0]));
            }
            DynamicObject expenseType = BusinessDataServiceHelper.loadSingle("rim_expense_type", "id", new QFilter[]{new QFilter("number", "=", rcParam.getString("billType"))});
            if (expenseType == null) {
                throw new MsgException("0001", ResManager.loadKDString("请填写单据类型。", "RecognitionCheckAPIService_9", "imc-rim-common", new Object[0]));
            }
        }

    }

}
