// Stand-in for the platform API (kd.bos): the base of scheduled and background tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Recorder;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private final TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /**
     * The data map is ignored in this stub; on the platform it is fed back as the task's custom
     * data along with the progress.
     */
    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        taskInfo.setProgress(percent);
        taskInfo.setDesc(desc);
        Recorder.line("task progress " + percent + "%" + (desc == null ? "" : ": " + desc));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
        Recorder.line("task data: " + taskInfo.getData());
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
