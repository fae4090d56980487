/*
 * Polls a remote service for the results of asynchronous AI recognition tasks, saves the
 * recognised invoices once per task and returns a status for each task. doBusiness checks the task
 * IDs and fetches results, either from a unit-test stub or by a token-authenticated JSON POST. It
 * then passes each task to saveAsyncRecognitionResult. That method loads the rim_async_recog_task
 * record and does one of three things: saves invoices on the first COMPLETED poll, replays the
 * stored result_tag on later polls, or passes the remote status through. saveInvoice merges pages,
 * validates, saves, optionally verifies and trims the invoices, and getFpyDealStatus turns the
 * outcome into SUCCESS, PARTIAL_SUCCESS, PROCESSING or FAILED.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.OverseaHelper;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.compress.utils.Lists;

/**
 * <p>获取异步识别接口调用结果</p>
 */
public class AiRecognitionResultService extends AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(AiRecognitionResultService.class);
    /**
     * Helper instances live for the life of this service object; saveInvoice and save share them
     * across every task of a request.
     */
    private final OverseaHelper overseaHelper = new OverseaHelper();
    private final RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    private final InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Task states reported by the remote service; getFpyDealStatus folds PENDING and PROCESSING
     * into a single PROCESSING answer.
     */
    private static final String STATUS_PENDING = "PENDING";

    private static final String STATUS_PROCESSING = "PROCESSING";

    private static final String STATUS_COMPLETED = "COMPLETED";

    private static final String STATUS_FAILED = "FAILED";

    /**
     * Returns a JSON object keyed by task ID, each value holding status plus either a description
     * or success and fail arrays; errors before the per-task loop yield one failed result for the
     * whole request.
     */
    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("获取异步ai识别接口结果-请求参数：{}：", json);
        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ResManager.loadKDString("请求必填参数为空", "AiRecognitionResultService_4", "imc-rim-common"), "A0410");
        }
        JSONObject param = JSONObject.parseObject(json);
        param.put("rim_operate_method", "getAiRecognitionResult");
        JSONArray taskIdArray = null;
        try {
            // A missing taskIds key leaves the array null, and a non-array value makes
            // getJSONArray throw; both end in the catch below with code 0003. Ten IDs are
            // accepted, eleven rejected.
            taskIdArray = param.getJSONArray("taskIds");
            if(taskIdArray.size() > 10){
                return ApiResult.fail(ResManager.loadKDString("taskIds最多一次10笔", "AiRecognitionResultService_1", "imc-rim-common"), "0003");
            }
        } catch (Exception e) {
            //参数错误
            return ApiResult.fail(ResManager.loadKDString("参数错误", "ErrorCodeConstant_3", "imc-rim-common"), "0003");
        }
        try {
            String resultStr = null;
            // In unit-test mode a canned response replaces the remote call, so token and proxy
            // handling are skipped.
            if(RimConfigUtils.isUnitTest()){
                resultStr = CommonUtils.getUnitTestResult("Aws-","airecogresult");
            } else {
                String token = AwsFpyService.newInstance().getAccessToken(param.getLong("orgId"));
                if (StringUtils.isEmpty(token)) {
                    return ApiResult.fail(ResManager.loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common"), "0002");
                }
                String url = AwsFpyService.newInstance().getUrl("get_async_recognition_result", token);
                //替换taskid 为taskid数组
                JSONObject postParam = new JSONObject();
                // Only the task ID array is posted; orgId is used solely to obtain the access
                // token.
                postParam.put("taskIds", taskIdArray);
                Map<String, String> headers = Maps.newHashMap();
                headers.put("client-platform", "common");
                LOGGER.info("获取异步ai识别接口结果-post请求参数：{}：", postParam.toJSONString());
                resultStr = HttpUtil.doPostJson(url, AwsFpyService.newInstance().getProxy(), headers, postParam.toJSONString());
            }
            LOGGER.info("获取异步识别接口结果：{}", resultStr);
            // An empty response body is treated as a remote call failure rather than as "no
            // tasks".
            if (StringUtils.isEmpty(resultStr)) {
                return ApiResult.fail(ResManager.loadKDString("RPC服务出错", "AiRecognitionResultService_5", "imc-rim-common"), "C0110");
            }
            JSONObject resultJson = JSONObject.parseObject(resultStr);
            if ("A0301".equals(resultJson.get("errcode"))) {
                return ApiResult.fail(ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。", "AwsRecognitionService_1", "imc-rim-common"), "A0301");
            }

            // A per-task result is built only when errcode is 0000 and data is present; any other
            // combination falls through to the remote description and errcode below.
            if ("0000".equals(resultJson.getString("errcode"))) {
                JSONObject dataObj = resultJson.getJSONObject("data");
                if (dataObj!= null) {
                    JSONObject result = new JSONObject();
                    //返回成功的解析数据
                    for (String taskId : dataObj.keySet()) {
                        JSONObject subResult = dataObj.getJSONObject(taskId);
                        String status = subResult.getString("status");
                        JSONObject returnObj = new JSONObject();
                        // A remote FAILED is reported straight away and the task record is not
                        // loaded or updated.
                        if(STATUS_FAILED.equals(status)){
                            returnObj.put("status", STATUS_FAILED);
                            returnObj.put("description", subResult.getString("errorMessage"));
                            result.put(taskId, returnObj);
                            continue;
                        }
                        //取任务结果中的result作为识别数据
                        JSONObject invoice = subResult.getJSONObject("result");
                        //处理接口结果数据
                        Object obj = saveAsyncRecognitionResult(taskId, status, invoice);
                        if(obj == null){
                            returnObj.put("status", STATUS_FAILED);
                            returnObj.put("description", ResManager.loadKDString("任务号在星瀚发票云不存在", "AiRecognitionResultService_3", "imc-rim-common"));
                        } else {
                            //获取处理状态
                            String fpyDealStatus = getFpyDealStatus(obj);
                            returnObj.put("status", fpyDealStatus);
                            // FAILED here means either an empty map (nothing recognised or merged)
                            // or a remote status other than PENDING or PROCESSING.
                            if(STATUS_FAILED.equals(fpyDealStatus)){
                                returnObj.put("description", ResManager.loadKDString("未识别到发票", "AiRecognitionResultService_6", "imc-rim-common"));
                                result.put(taskId, returnObj);
                                continue;
                            }

                            if(obj instanceof Map){
                                Map<String, JSONArray> map = (Map<String, JSONArray>) obj;
                                if(map.isEmpty()){
                                    result.put(taskId, ResManager.loadKDString("未识别到发票", "AiRecognitionResultService_6", "imc-rim-common"));
                                    result.put(taskId, returnObj);
                                    continue;
                                }
                                // The success and fail arrays hold the trimmed invoices built by
                                // returnRuleField.
                                returnObj.put("success", map.get("success"));
                                returnObj.put("fail", map.get("fail"));
                            }
                        }
                        result.put(taskId, returnObj);
                    }
                    ApiResult success = ApiResult.success(result);
                    success.setErrorCode("0000");
                    return success;
                }
            }
            return ApiResult.fail(resultJson.getString("description"), resultJson.getString("errcode"));
        } catch (Exception e) {
            // Any runtime error in this block, including bad JSON in the response, is logged and
            // mapped to code B0001.
            LOGGER.info("AiRecognitionResultService exception:", e);
            return ApiResult.fail(ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common"), "B0001");
        }
    }

    /**
     * Example: fail size 0 and success size 2 gives SUCCESS, fail 1 and success 0 gives
     * PARTIAL_SUCCESS, both 0 gives FAILED. A non-empty map is expected to hold both keys.
     */
    private String getFpyDealStatus(Object obj){
        if(obj instanceof Map){
            Map<String, JSONArray> map = (Map<String, JSONArray>) obj;
            if(map.isEmpty()){
                return STATUS_FAILED;
            }

            if(map.get("fail").size() == 0 && map.get("success").size() > 0){
                //全部成功
                return "SUCCESS";
            } else if(map.get("fail").size() == 0 && map.get("success").size() == 0){
                //无成功，无失败
                return STATUS_FAILED;
            }
            //部分成功，包含全部失败的情况
            return "PARTIAL_SUCCESS";
        }
        // Any non-map input is treated as the remote status string, e.g. PENDING gives PROCESSING
        // and COMPLETED without a stored result would not reach here.
        String apiStatus = (String) obj;
        if (STATUS_PENDING.equals(apiStatus) || STATUS_PROCESSING.equals(apiStatus)) {
            return STATUS_PROCESSING;
        }
        //失败的情况
        return STATUS_FAILED;
    }

    /**
     * 保存异步识别接口返回结果 并返回保存和校验结果
     * @param taskId
     * @param status
     * @param invoice
     * @return
     */
    private Object saveAsyncRecognitionResult(String taskId, String status, JSONObject invoice) {
        // Looks up the task by its task ID; no match makes the caller report that the task number
        // does not exist.
        DynamicObject taskInfos = BusinessDataServiceHelper.loadSingle("rim_async_recog_task", MetadataUtil.getFields("rim_async_recog_task"), new QFilter[]{new QFilter("taskid", "=", taskId)});
        if(taskInfos == null){
            return null;
        }
        JSONObject fileInfoObj = new JSONObject();
        JSONObject postDataObj = new JSONObject();
        // The file and post metadata are stored on the task as JSON strings. Blank values fall
        // back to empty objects, so later getString calls return null instead of failing.
        String fileInfoStr = taskInfos.getString("fileinfo_tag");
        String postDataStr = taskInfos.getString("postdata_tag");
        String statusDB = taskInfos.getString("status");
        if(StringUtils.isNotEmpty(fileInfoStr)){
            fileInfoObj = JSONObject.parseObject(fileInfoStr);
        }
        if(StringUtils.isNotEmpty(postDataStr)){
            postDataObj = JSONObject.parseObject(postDataStr);
        }
        Object result;
        // Invoices are saved only on the first COMPLETED poll, while the stored status is not yet
        // COMPLETED. Later polls replay result_tag, so repeated queries do not save the same
        // invoices again.
        if (STATUS_COMPLETED.equals(status) && !STATUS_COMPLETED.equals(statusDB)) {
            //完成后插入
            result = saveInvoice(invoice, fileInfoObj, postDataObj);
            // The result map is stored through a JSON round trip, so result_tag holds plain JSON
            // that the replay branch below can parse back.
            taskInfos.set("result_tag", JSON.parseObject(JSON.toJSONString(result)));
        } else if (STATUS_COMPLETED.equals(statusDB)){
            String resultStr = taskInfos.getString("result_tag");
            JSONObject jsonObject = JSONObject.parseObject(resultStr);
            Map<String, JSONArray> resultMap = new HashMap<>();
            // 遍历JSONObject，检查每个值是否为JSONArray
            for (String key : jsonObject.keySet()) {
                Object value = jsonObject.get(key);
                // Only array values are kept, so the replayed map holds just the success and fail
                // lists.
                if (value instanceof JSONArray) {
                    // 直接将JSONArray类型的值转换为JSONArray
                    resultMap.put(key, (JSONArray)value);
                }
            }
            result = resultMap;
        } else {
            // Still running: the raw remote status is returned for getFpyDealStatus to map.
            result = status;
        }
        // The stored status is overwritten with the remote status on every poll. This is what
        // marks the task COMPLETED after its first save.
        taskInfos.set("status", status);
        //postnum 不为空时加 1
        if(taskInfos.get("postnum") != null){
            taskInfos.set("postnum", taskInfos.getInt("postnum") + 1);
        }
        taskInfos.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{taskInfos});
        return result;
    }

    /**
     * 识别的结果保存入库
     * @param invoice
     */
    private Map<String, JSONArray> saveInvoice(JSONObject invoice, JSONObject fileInfoObj, JSONObject postDataObj) {
        // Without a data array in the result the empty map is returned, which the caller reports
        // as no invoice recognised.
        JSONArray invoiceInfos = invoice.getJSONArray("data");
        if(invoiceInfos == null){
            return Maps.newHashMap();
        }
        Map<String, JSONArray> finalMap = Maps.newHashMap();
        List<JSONObject> resultList = Lists.newArrayList();
        //合并发票文件 将多个pageNo图片合并成一个结果
        JSONArray mergeResult = overseaHelper.mergeData(invoiceInfos);
        if(mergeResult ==null || mergeResult.size() == 0){
            return Maps.newHashMap();
        }
        JSONArray successArray = new JSONArray();
        JSONArray failArray = new JSONArray();

        List<Object> entityList = Lists.newArrayList();
        //将json字符串转为相应类型的对象  然后转为json对象
        ConvertFieldUtil.convertRecognitionEntity(entityList, mergeResult, new String[]{"items"});
        for (Object object : entityList) {
            if(object == null){
                continue;
            }
            //转为json对象
            String invoiceStr = JSONObject.toJSONString(object);
            JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
            if (recognitionInfo == null) {
                continue;
            }
            recognitionCheckHelper.setMaxAmount(recognitionInfo);
            boolean isPass = false;
            if (object.getClass() != null) {
                // Records that fail the required-field check for their entity class go straight to
                // failArray with code 2002 and are never saved.
                isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo,object.getClass());// 判断是否null
            }
            if (!isPass) {
                recognitionInfo.put("errorCode", "2002");
                recognitionInfo.put("description", ResManager.loadKDString("发票不规范，请检查必填字段是否正确。", "AwsCheckService_1", "imc-rim-common"));
                failArray.add(recognitionInfo);
                continue;
            }
            //当序列号不存在时，默认用uuid生成一个
            if (StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
                // Every record reaching save has a serial number, generated here when recognition
                // supplied none.
                recognitionInfo.put("serialNo", UUID.randomUUID());
            }
            recognitionInfo.put("checkStatus", "1");
            recognitionInfo.put("fileName", postDataObj.getString("fileName"));
            recognitionInfo.put("collect_type", postDataObj.getString("collect_type"));
            recognitionInfo.put("resource", postDataObj.getString("resource"));
            // orgId is written under two key spellings taken from the same post data value.
            recognitionInfo.put("orgId", postDataObj.get("orgId"));
            recognitionInfo.put("org_id", postDataObj.get("orgId"));

            recognitionInfo.put("pdfUrl", fileInfoObj.getString("pdfUrl"));
            //按页号取文件页信息并合并到发票中
            JSONObject filePageInfo = fileInfoObj.getJSONObject(recognitionInfo.getString("pageNo"));
            if(filePageInfo != null){
                recognitionInfo.putAll(filePageInfo);
            }
            resultList.add(recognitionInfo);
        }
        // save returns null for an empty list, which happens when every record failed validation,
        // hence the null guard.
        Map<String, JSONArray> map = save(resultList);
        //合并保存结果
        if(map != null){
            successArray.addAll(map.get("success"));
            failArray.addAll(map.get("fail"));
        }
        //校验
        String verifyFlag = postDataObj.getString("verifyFlag");
        // Verification runs only when the task's post data has verifyFlag set to "1", and its
        // returned array replaces the success list.
        if("1".equals(verifyFlag)){
            successArray = verifyInvoice(successArray, postDataObj);
        }
        //获取识别出来的发票中的extJson字段,放入成功的发票json对象中
        putAiResultToArray(successArray, invoiceInfos);
        putAiResultToArray(failArray, invoiceInfos);

        //抽取规范字段进行放回
        finalMap.put("success", returnRuleField(successArray));
        finalMap.put("fail", returnRuleField(failArray));
        return finalMap;
    }

    /**
     * 抽取返回的规范字段
     * @param invoiceArray
     * @return
     */
    private JSONArray returnRuleField(JSONArray invoiceArray){
        // Copies only the listed keys that are present, so absent fields are left out rather than
        // set to null. Example: currency "USD" with currencyName "US Dollar" ends as currency "US
        // Dollar", because currencyName comes later in the list and writes the same key.
        if(invoiceArray == null || invoiceArray.size() == 0){
            return new JSONArray();
        }
        //规范字段
        List<String> ruleFields = com.google.common.collect.Lists.newArrayList(
                "serialNo",
                "invoiceType",
                "invoiceSubType",
                "invoiceNo",
                "invoiceDate",
                "totalAmount",
                "invoiceAmount",
                "totalTaxAmount",
                "country",
                "currency",
                "currencyName",
                "buyerName",
                "buyerTaxNo",
                "salerName",
                "salerTaxNo",
                "extJson",
                "verifyResult",
                "errorCode",
                "description");
        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject obj = invoiceArray.getJSONObject(i);
            JSONObject filteredObj = new JSONObject();
            for (String key : ruleFields) {
                if (obj.containsKey(key)) {
                    if("currencyName".equals(key)){
                        filteredObj.put("currency", obj.get(key));
                        continue;
                    } else if("invoiceDate".equals(key)){
                        // Dates are formatted to text and invoice types are translated from the
                        // remote type code through InputInvoiceTypeEnum.
                        String dateValue = DateUtils.format(obj.getDate(key));
                        filteredObj.put("invoiceDate", dateValue);
                        continue;
                    } else if("invoiceType".equals(key)){
                        filteredObj.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(obj.getString(key)));
                        continue;
                    }
                    filteredObj.put(key, obj.get(key));
                }
            }
            filteredArray.add(filteredObj);
        }
        return filteredArray;
    }

    /**
     * 获取识别的 发票json 放入成功的发票json对象中
     * @param successArray
     * @param invoiceInfos
     */
    private void putAiResultToArray(JSONArray successArray, JSONArray invoiceInfos){
        // Builds an index of raw records by header.basic.invoiceNumber, keeping the first record
        // when numbers repeat. Each entry whose invoiceNo matches gets that raw record as extJson,
        // and entries without a match are left unchanged.
        if(successArray == null || invoiceInfos == null){
            return ;
        }
        // 将invoiceInfos按发票号转换为Map
        Map<String, JSONObject> mergeMap = invoiceInfos.stream()
                .map(obj -> (JSONObject) obj)
                .collect(Collectors.toMap(o -> o.getJSONObject("header").getJSONObject("basic").getString("invoiceNumber"),
                        o -> o, (a, b) -> a));
        // 更新successArray中的invoiceNo对应的extJson
        successArray.forEach(item -> {
            JSONObject obj = (JSONObject) item;
            String invoiceNo = obj.getString("invoiceNo");
            if (mergeMap.containsKey(invoiceNo)) {
                obj.put("extJson", mergeMap.get(invoiceNo));
            }
        });
    }

    /**
     * 校验发票
     * @param successArray
     * @param postDataObj
     * @return
     */
    private JSONArray verifyInvoice(JSONArray successArray, JSONObject postDataObj){
        // Only entries with a non-empty mainId, meaning saved invoices, are verified. Their IDs
        // are parsed as longs, so a non-numeric mainId throws to the caller's exception handler.
        if(successArray == null || successArray.size() == 0){
            return successArray;
        }
        List<Long> mainIds = IntStream.range(0, successArray.size())
                .mapToObj(successArray::getJSONObject)
                .filter(obj -> StringUtils.isNotEmpty(obj.getString("mainId")))
                .map(obj -> Long.parseLong(obj.getString("mainId")))
                .collect(Collectors.toList());
        // With no usable IDs the list is returned as it was; otherwise the verification result
        // becomes the new success list.
        if(mainIds.size() > 0){
            return VerifyUtil.verifyByMainIds(postDataObj, mainIds, true);
        }
        return successArray;
    }

    /**
     * 发票保存入库
     *
     * @param resultList
     * @return
     */
    private Map<String, JSONArray> save(List<JSONObject> resultList) {
        // Saves each invoice on its own so that one failure does not stop the rest, and splits the
        // outcomes into success and fail arrays.
        if (resultList.isEmpty()) {
            return null;
        }
        Map<String, JSONArray> map = Maps.newHashMap();
        // 成功保存的发票数组
        JSONArray successArray = new JSONArray();
        // 失败保存的发票数组
        JSONArray failArray = new JSONArray();


        for (int i = 0; i < resultList.size(); i ++) {
            JSONObject saveResult = null;
            JSONObject invoiceInfo = resultList.get(i);
            try {
                saveResult = invoiceCollectService.saveInvoice(invoiceInfo, null, null);
                // A save result without mainId counts as a failure with code 2003, and the
                // returned object is kept so its details reach the caller.
                if (saveResult != null && StringUtils.isEmpty(saveResult.getString("mainId"))) {
                    saveResult.put("errorCode", "2003");
                    saveResult.put("description", ResManager.loadKDString("发票保存失败", "AiRecognitionResultService_2", "imc-rim-common"));
                    failArray.add(saveResult);
                    continue;
                }
            } catch (Throwable e) {
                // On any throwable the input record itself is marked with code 2003 and sent to
                // the fail list.
                saveResult = invoiceInfo;
                saveResult.put("errorCode", "2003");
                saveResult.put("description", ResManager.loadKDString("发票保存失败", "AiRecognitionResultService_2", "imc-rim-common"));
                failArray.add(saveResult);
                continue;
            }
            successArray.add(saveResult);
        }

        // Both keys are always set when the list is non-empty, which getFpyDealStatus and the
        // success/fail merge in saveInvoice depend on.
        map.put("success", successArray);
        map.put("fail", failArray);
        return map;
    }

}
