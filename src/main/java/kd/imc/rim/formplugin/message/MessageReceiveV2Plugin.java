/*
 * Open API entry point for receipt messages, version 2. service resolves the handler from the
 * request's messageType and delegates to doBusiness, which is protected so subclasses such as
 * BillMatchV2Plugin share it. doBusiness runs the handler and turns its ApiResult, or any
 * exception it throws, into a CustomApiResult through createResult. createResult sets the status
 * with the same code rule as MessageReceivePlugin. setMsg then supplies default text from that
 * class's static helpers when the message is empty.
 */
package kd.imc.rim.formplugin.message;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.model.openapi.MessageApiV2Request;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;

/**
 * 收票消息接收接口 V2.0
 * 
 *
 */
@ApiController(value = "imc", desc = "收票管理")
@ApiMapping("message")
public class MessageReceiveV2Plugin implements Serializable {
	
	private static final Log logger = LogFactory.getLog(MessageReceiveV2Plugin.class);
	
	private static final long serialVersionUID = 1L;

	@ApiPostMapping(value = "/service", desc = "收票管理业务接口V2.0")
	public CustomApiResult<@ApiResponseBody("返回参数") Object> service(@ApiRequestBody("入参") MessageApiV2Request request) {
        try {
            logger.info("收票管理业务接口V2.0请求:{},{}", request.getMessageType(),request.getMessageId());
            AbstractMessageServie service = AbstractMessageServie.newInstance(request.getMessageType());
            // The outer catch also covers exceptions raised by logging or by newInstance itself,
            // mapping them to the FAIL code.
            return doBusiness(request, service);
        } catch (Exception e) {
            logger.error("收票管理业务接口V2.0请求出错", e);
        	return createResult(ErrorType.FAIL.getCode(),e.getMessage(),null);
        }
	}
	
	protected CustomApiResult<@ApiResponseBody("返回参数") Object> doBusiness(MessageApiV2Request request, AbstractMessageServie service) {
		
        // An unrecognised message type is reported as a parameter error, using the same resource
        // key as the V1 plugin.
        if (service == null) {
        	return createResult(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("messageType参数错误", "MessageReceivePlugin_0", "imc-rim-formplugin"),null);
        }
        
        try{
	        // The elapsed time is logged only when the handler returns normally.
	        long start = System.currentTimeMillis();
	    	
	    	ApiResult busiResult = service.doBusiness(request.getData());
	    	
	    	// The handler's code, message and data are copied unchanged, and createResult
	    	// recomputes the status from the code.
	    	CustomApiResult<Object> result = createResult(busiResult.getErrorCode(),busiResult.getMessage(),busiResult.getData());
	        
	    	logger.info("收票管理业务接口V2.0:{}-{},耗时{}", request.getMessageType(), request.getMessageId(),(System.currentTimeMillis() - start));
	    	return result;
		} catch (MsgException e) {
			// The more specific catches come first, so MsgException keeps its own code and data,
			// and KDException its ErrorCode, before the generic FAIL mapping.
			return createResult(e.getErrorCode(),e.getMessage(),e.getData());
		} catch (KDException e) {
			// When the KDException carries an ErrorCode, its code and message are used; otherwise
			// the result is FAIL with the exception message.
			ErrorCode error = e.getErrorCode();
			if (error != null)
				return createResult(error.getCode(),error.getMessage(),null);
			else 
				return createResult(ErrorType.FAIL.getCode(),e.getMessage(),null);
		} catch (Exception e) {
	        logger.error("收票管理业务接口V2.0请求出错", e);
	        return createResult(ErrorType.FAIL.getCode(),e.getMessage(),null);
		}		
	}
	
	private CustomApiResult<Object> createResult(String errorCode, String msg,Object data){
		CustomApiResult<Object> result = new CustomApiResult<>();
		// Status is true only for "0000" or "success"; any other code, including null, is a
		// failure.
		result.setStatus("0000".equals(errorCode) || "success".equals(errorCode));
		result.setErrorCode(errorCode);
		result.setMessage(msg);
		result.setData(data);
		setMsg(result);
		return result;
	}
	
    private void setMsg(CustomApiResult<Object> result) {
		// Unlike the V1 setSuccess, a non-empty message is kept even on success; defaults apply
		// only when the message is blank.
		if (StringUtils.isEmpty(result.getMessage())) {
			if (!"0000".equals(result.getErrorCode()) && !"success".equals(result.getErrorCode()))
				result.setMessage(MessageReceivePlugin.getErrorMsg());
			else
				result.setMessage(MessageReceivePlugin.getSuccessMsg());
		}
	}

}
