/*
 * Plain bean for one V2 business interface request: three fields with getters and setters.
 */
package kd.imc.rim.common.model.openapi;

/**
 * 收票管理业务接口V2.0的请求：消息类型（选择业务服务）、消息id和业务数据
 */
public class MessageApiV2Request {

    private String messageType;
    private String messageId;
    /**
     * Typed as Object, so the data can be any value, not only text.
     */
    private Object data;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
