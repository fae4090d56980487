// Stand-in for the platform API (kd.bos): options for showing a background job's progress form.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private int timeout;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * In this stub, canBackground and timeout are stored but nothing reads them, whereas the
     * platform's progress form acts on both.
     */
    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
