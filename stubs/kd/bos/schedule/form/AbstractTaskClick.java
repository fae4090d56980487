// Stand-in for the platform API (kd.bos): runs when the user clicks a finished background task.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private TaskInfo taskInfo;
    private IFormView mainView;

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The host hands over the task and the page that started it. */
    public void setUp(TaskInfo taskInfo, IFormView mainView) {
        this.taskInfo = taskInfo;
        this.mainView = mainView;
    }
}
