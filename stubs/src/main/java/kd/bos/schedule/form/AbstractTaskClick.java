package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Stand-in of the host platform (kd.bos): reacts when the user clicks a job's entry in the
 * background task list. The host gives it the job, the task's state and the views.
 */
public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private TaskInfo taskInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    /** Called by the host before {@link #click}. */
    public void initialize(JobFormInfo jobFormInfo, String taskId, TaskInfo taskInfo, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.taskInfo = taskInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    /** The main page of the client. */
    public IFormView getMainView() {
        return mainView;
    }

    /** The view that started the job; null when it is closed. */
    public IFormView getParentView() {
        return parentView;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
