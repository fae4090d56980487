/*
 * Deduction web API. Empty params fail at once with PARAM_NULL. Otherwise the params become a
 * RequestVo, pass RimApiHelper.apiCommonCheckValid, and select an AbstractFpdkService by interface
 * code. The business system is loaded by code and the request data is decrypted with it before the
 * handler runs. Non-blank result data is passed through BusinessSystemService.getDecryptData with
 * that same business system. Each path writes one async ApiLogHelper entry under
 * /app/rim/deduction, and isSaveLog keeps the final log from repeating the one written after the
 * handler.
 */
package kd.imc.rim.formplugin.message.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

/**
 * 抵扣接口
 *
 */
public class DeductReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(DeductReceivePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (ObjectUtils.isEmpty(params)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        LOGGER.info("rim-deductApi原始传入参数{}", JSON.toJSONString(params));
        // The JSON round trip maps the param keys onto RequestVo fields.
        RequestVo requestVo = JSON.parseObject(JSON.toJSONString(params), RequestVo.class);
        ApiResult apiResult = RimApiHelper
            .apiCommonCheckValid(requestVo);
        String interfaceCode = requestVo.getInterfaceCode();
        long startTime = System.currentTimeMillis();
        // A failed common check is logged and returned before any handler lookup or
        // business-system load.
        if (!apiResult.getSuccess()) {
            ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo),
                    JSON.toJSONString(apiResult), startTime);
            return apiResult;
        }
        DynamicObject businessSys = null;
        ApiResult result = new ApiResult();
        AbstractFpdkService service = AbstractFpdkService.newInstance(interfaceCode);
        // Set only after the post-handler log is written, so the log at the end runs just for
        // paths that have not logged yet.
        boolean isSaveLog = false;
        if (service != null) {
            try {
                businessSys = BusinessSystemService.getBusinessSystemByCode(requestVo.getBusinessSystemCode());
                // Runs before getData is parsed as JSON below, using the business system just
                // loaded by code.
                RimApiHelper.decryptData(requestVo, businessSys);
                LOGGER.info("rim-deductApi传入参数(解密后):{}", JSON.toJSONString(requestVo));
                JSONObject param = JSON.parseObject(requestVo.getData());
                result = service.doBusiness(param);
                // Logged before the data transformation below, so the log holds the handler's data
                // as it was returned.
                ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo),
                        JSON.toJSONString(result), startTime);
                isSaveLog = true;
                if (null != result.getData() && StringUtils.isNotBlank(result.getData().toString())) {
                    // DisableCircularReferenceDetect writes repeated references in full instead of
                    // fastjson $ref placeholders.
                    String dataStr = JSON.toJSONString(result.getData(),
                            SerializerFeature.DisableCircularReferenceDetect);
                    result.setData(BusinessSystemService.getDecryptData(businessSys, 0, dataStr));
                }

            } catch (MsgException e) {
                // When getDecryptData throws after the log above, isSaveLog is already true, so
                // the failure result is not logged a second time.
                LOGGER.info("interfaceCode:{}-{},", new Object[] {interfaceCode, requestVo.getRequestId(), e});
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
            } catch (Exception e) {
                LOGGER.error(interfaceCode + "-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(String.format(
                ResManager.loadKDString("请求接口“%s”不存在。", "DeductReceivePlugin_0", "imc-rim-formplugin"),
                requestVo.getInterfaceCode()));
        }
        // Here only "0000" counts as success, unlike the message plugins, which also accept
        // "success".
        result.setSuccess("0000".equals(result.getErrorCode()));
        if (!isSaveLog) {
            ApiLogHelper.asyncSaveLog(interfaceCode, "/app/rim/deduction", JSON.toJSONString(requestVo),
                    JSON.toJSONString(result), startTime);
        }
        return result;
    }
}
