/*
 * Static helpers for open-API requests: checking the shared fields, replacing the encrypted data
 * with its decrypted text and turning a result message into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 开放接口请求（RequestVo）的公共处理
 */
public class RimApiHelper {

    private RimApiHelper() {
    }

    /**
     * 公共参数校验：接口编码、业务系统编码、请求id、业务数据均必填
     */
    public static ApiResult apiCommonCheckValid(RequestVo requestVo) {
        String[][] fields = {{"interfaceCode", requestVo.getInterfaceCode()},
            {"businessSystemCode", requestVo.getBusinessSystemCode()}, {"requestId", requestVo.getRequestId()},
            {"data", requestVo.getData()}};
        // Fields are checked in the listed order and only the first empty one is reported, e.g.
        // with both requestId and data empty the message names requestId.
        for (String[] field : fields) {
            if (StringUtils.isEmpty(field[1])) {
                return ApiResult.fail(String.format(ResManager.loadKDString("参数%s不能为空。", "RimApiHelper_0",
                        "imc-rim-formplugin"), field[0]), ErrorType.PARAM_NULL.getCode());
            }
        }
        // When all four are present the result is a success with error code 0000 and no data.
        ApiResult result = ApiResult.success(null);
        result.setErrorCode("0000");
        return result;
    }

    /**
     * 以业务系统的密钥解密业务数据（替换请求中的 data）
     */
    public static void decryptData(RequestVo requestVo, DynamicObject businessSys) {
        // The data field is overwritten in place, so after this call the RequestVo holds the
        // decrypted text instead of the received value.
        requestVo.setData(String.valueOf(BusinessSystemService.getDecryptData(businessSys, 1, requestVo.getData())));
    }

    /**
     * 结果报文（errcode、description、data）转为接口结果
     */
    public static ApiResult convertApiResult(JSONObject result) {
        ApiResult apiResult = new ApiResult();
        // Success is decided by ResultContant.isSuccess, while errcode, description and data are
        // copied across as they are.
        apiResult.setSuccess(ResultContant.isSuccess(result));
        apiResult.setErrorCode(result.getString("errcode"));
        apiResult.setMessage(result.getString("description"));
        apiResult.setData(result.get("data"));
        return apiResult;
    }
}
