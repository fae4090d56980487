// Stand-in for the platform API (kd.bos): state of a running background task.
package kd.bos.schedule.api;

public class TaskInfo {

    private boolean taskEnd;
    private String data;
    private int progress;
    private String desc;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** Custom data fed back by the task, as JSON text. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
