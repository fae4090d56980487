/*
 * Maps a message type to a new handler and gives handlers a shared success result. newInstance
 * looks the type up in a fixed registry of four types, and each handler implements doBusiness.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.formplugin.message.MessageReceivePlugin;
import kd.imc.rim.formplugin.message.service.v2.AiRecognitionResultService;
import kd.imc.rim.formplugin.message.service.v2.AsyncAiRecognitionService;
import kd.imc.rim.formplugin.message.service.v2.PersonalInvoiceDeleteService;
import kd.imc.rim.formplugin.message.service.v2.StatusUpdateService;

/**
 * 收票消息业务处理，按消息类型（与各服务写入的 rim_operate_method 相同）分派
 */
public abstract class AbstractMessageServie {

    /**
     * Holds suppliers rather than instances, so each newInstance call builds a fresh handler.
     */
    private static final Map<String, Supplier<AbstractMessageServie>> SERVICES = new HashMap<>(8);

    static {
        SERVICES.put("statusUpdate", StatusUpdateService::new);
        SERVICES.put("personalInvoiceDelete", PersonalInvoiceDeleteService::new);
        SERVICES.put("asyncAiRecognition", AsyncAiRecognitionService::new);
        SERVICES.put("getAiRecognitionResult", AiRecognitionResultService::new);
    }

    /**
     * 消息类型对应的服务，未知类型返回null
     */
    public static AbstractMessageServie newInstance(String messageType) {
        // A null type is checked before the lookup, and an unregistered type also gives null,
        // which callers must handle.
        Supplier<AbstractMessageServie> service = messageType == null ? null : SERVICES.get(messageType);
        return service == null ? null : service.get();
    }

    public abstract ApiResult doBusiness(Object reqData);

    protected ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");
        result.setMessage(MessageReceivePlugin.getSuccessMsg());
        return result;
    }
}
