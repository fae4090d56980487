// Stand-in for the platform API (kd.bos): starts a background job from a page; here it runs at once.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Recorder;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * The job's task runs to its end on the calling thread. Its task info (progress, custom data) then goes to
 * the click class, as when the user clicks the finished task, and the close callback gets the task info.
 */
public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        Recorder.line("job dispatched: " + job.getName() + " (" + job.getTaskClassname() + ")");
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no task class " + job.getTaskClassname(), e);
        }
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
        task.execute(RequestContext.get(), params);
        TaskInfo taskInfo = task.getTaskInfo();
        taskInfo.setTaskEnd(true);
        if (info.getClickClassName() != null) {
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(info.getClickClassName())
                        .getDeclaredConstructor().newInstance();
                click.setUp(taskInfo, view);
                click.click(new ClickEventArgs(view));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no click class " + info.getClickClassName(), e);
            }
        }
        CloseCallBack cb = info.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", taskInfo);
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), data));
        }
    }
}
