package kd.bos.schedule.api;

/** Stand-in of the host platform (kd.bos): how a job is started; the stand-in runs every job at once. */
public enum JobType {
    REALTIME
}
