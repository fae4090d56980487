/*
 * Contract for open-API handlers that take a RequestVo, with default helpers for the tax number
 * check, for turning a channel reply into an ApiResult and for choosing the channel of a tax
 * number.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 开放接口业务处理（入参为接口请求 RequestVo，data 为解密后的 JSON 文本）
 */
public interface OpenApiService {

    ApiResult doBusiness(RequestVo requestVo);

    /**
     * 公共参数校验：税号必填
     */
    default void checkParam(JSONObject param) {
        // A null parameter object fails the same way as a missing taxNo, with a PARAM_ERROR
        // MsgException.
        if (param == null || StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号不能为空", "OpenApiService_0", "imc-rim-formplugin"));
        }
    }

    /**
     * 渠道返回（errcode、description、data）转为接口结果；无返回时按处理失败
     */
    default ApiResult convertApiResult(JSONObject result, RequestVo requestVo) {
        // A null reply becomes a FAIL result whose message carries the request id; any other reply
        // goes through RimApiHelper.convertApiResult.
        if (result == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("处理失败,请求id:%s", "OpenApiService_1",
                    "imc-rim-formplugin"), requestVo.getRequestId()), ErrorType.FAIL.getCode());
        }
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * 请求未指定抵扣通道时，取税号配置的收票通道
     */
    default String getAuthType(String taxNo) {
        return DeductionConstant.getDkType(taxNo);
    }
}
