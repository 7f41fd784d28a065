package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in of the host platform (kd.bos): a scheduled or dispatched task. The host calls
 * {@link #execute}; progress is printed, the custom data fed back is kept for the run's TaskInfo.
 */
public abstract class AbstractTask {
    private String taskId;
    private volatile boolean stop;
    private String customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Asks a running task to stop; the task reads it with {@link #isStop()}. */
    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (customData != null && !customData.isEmpty()) {
            feedbackCustomdata(customData);
        }
        System.err.println("INFO [task " + getClass().getSimpleName() + "] " + percent + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = JSON.toJSONString(data);
    }

    /** The last custom data fed back, as JSON; null when none. */
    public String getCustomData() {
        return customData;
    }
}
