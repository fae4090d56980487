// Stand-in for the platform API (kd.bos): kind of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
