/*
 * Handles receipt message calls made through the bill web API. doCustomService reads messageType,
 * messageId and data from the params and picks a handler with AbstractMessageServie.newInstance.
 * It then returns either the handler's ApiResult or a result it builds from a caught exception or
 * an unknown type. Both paths pass through setSuccess, which derives the success flag only from
 * the error code and fills in default text. getSuccessMsg and getErrorMsg are public static and
 * are also used by MessageReceiveV2Plugin.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;

/**
 * 收票消息接收接口
 *
 */
public class MessageReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = new ApiResult();
        result.setSuccess(Boolean.TRUE);
        result.setErrorCode("0000");
        // Concatenating with "" turns a missing key into the text "null" rather than null, so the
        // logging and lookup below get a non-null string.
        String msgType = params.get("messageType") + "";
        String msgId = params.get("messageId") + "";
        Object reqData = params.get("data");

        LOGGER.info("msgType:{}-{}", msgType, msgId);
        AbstractMessageServie service = AbstractMessageServie.newInstance(msgType);
        // A null handler means newInstance did not recognise the message type.
        if (service != null) {
            try {
                ApiResult busiResult = service.doBusiness(reqData);
                // The handler's own success flag is recomputed from its error code, and on success
                // its message is replaced.
                setSuccess(busiResult);
                return busiResult;
            } catch (MsgException e) {
                LOGGER.info("msgType:{}-{},", msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
                result.setData(e.getData());
            } catch (Exception e) {
                // The message is left empty here, so setSuccess fills in the failure text that
                // carries the trace id.
                LOGGER.error(msgId + "-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(ResManager.loadKDString("messageType参数错误", "MessageReceivePlugin_0", "imc-rim-formplugin"));
        }
        setSuccess(result);
        return result;
    }

    private void setSuccess(ApiResult result) {
        // Only the codes "0000" and "success" count as success. For example "0404" gives false,
        // and a result whose error code was never set gives false.
        result.setSuccess("0000".equals(result.getErrorCode()) || "success".equals(result.getErrorCode()));
        if (result.getSuccess()) {
            // On success any existing message is overwritten with the standard success text.
            result.setMessage(getSuccessMsg());
        } else if (StringUtils.isEmpty(result.getMessage())) {
            result.setMessage(getErrorMsg());
        }
    }

    public static String getSuccessMsg() {
        return ResManager.loadKDString("成功", "MessageReceivePlugin_1", "imc-rim-formplugin");
    }

    public static String getErrorMsg() {
        // The current request's trace id fills %1$s, so callers can quote it when reporting a
        // failure.
        return String.format(ResManager.loadKDString("处理失败,请求id:%1$s", "MessageReceivePlugin_2", "imc-rim-formplugin"), RequestContext.get().getTraceId());
    }

}
