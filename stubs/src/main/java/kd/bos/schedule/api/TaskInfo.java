package kd.bos.schedule.api;

/** Stand-in of the host platform (kd.bos): the state of a task run: ended or not, its trace id, the data it fed back (JSON). */
public class TaskInfo {
    private boolean taskEnd;
    private String traceId;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
