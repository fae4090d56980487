/*
 * Bean for one background selection task. The five-argument constructor sets every field at once,
 * while the empty constructor leaves them null for the setters.
 */
package kd.imc.rim.common.model.tax;

/**
 * 后台勾选任务的请求：标题、关闭回调标识、任务点击类、任务类型（1 提交勾选，2 查询结果）和请求报文（JSON 文本）
 */
public class SelectTaskInfo {

    private String title;
    /**
     * Key handed back when the task window closes.
     */
    private String closeCallBackKey;
    /**
     * Name of the class that handles a click on the task, kept as text.
     */
    private String clickClassName;
    /**
     * Kept as text: "1" submits a selection and "2" queries its result.
     */
    private String taskType;
    /**
     * JSON request text, stored as given and not parsed here.
     */
    private String requestBody;

    public SelectTaskInfo() {
    }

    public SelectTaskInfo(String title, String closeCallBackKey, String clickClassName, String taskType, String requestBody) {
        this.title = title;
        this.closeCallBackKey = closeCallBackKey;
        this.clickClassName = clickClassName;
        this.taskType = taskType;
        this.requestBody = requestBody;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCloseCallBackKey() {
        return closeCallBackKey;
    }

    public void setCloseCallBackKey(String closeCallBackKey) {
        this.closeCallBackKey = closeCallBackKey;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
