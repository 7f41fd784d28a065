package kd.bos.schedule.serviceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.stub.Registry;

/**
 * Stand-in of the host platform (kd.bos): dispatches a job: its task runs at once in the calling
 * thread, then the task click registered for the task class ({@code taskclick.<task class>}) is clicked.
 */
public class JobDispatcherImpl {

    /** The client's main page: a dispatched job's task click shows its messages there. */
    public static final kd.bos.stub.FormView MAIN_VIEW = mainView();

    private static kd.bos.stub.FormView mainView() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_mainpage");
        return new kd.bos.stub.FormView(p, null);
    }

    /** Runs the job; returns the task id. */
    public String dispatch(JobInfo job) {
        // Unlike the platform's dispatcher, which queues the job for a schedule server, here the
        // task and then its task clicks run synchronously in the calling thread, so dispatch
        // returns only after both have ended.
        String taskId = UUID.randomUUID().toString();
        TaskInfo info = run(job, taskId);
        List<AbstractTaskClick> clicks = Registry.create("taskclick", job.getTaskClassname());
        for (AbstractTaskClick click : clicks) {
            click.initialize(new JobFormInfo(job), taskId, info, MAIN_VIEW, null);
            click.click(new ClickEventArgs(click));
        }
        return taskId;
    }

    /**
     * Runs the job's task as the job's user, org and language, under a new trace id, and gives the
     * ended task's state. As on a job server, a failure of the task is logged, not thrown.
     */
    public static TaskInfo run(JobInfo job, String taskId) {
        RequestContext caller = RequestContext.get();
        RequestContext ctx = RequestContext.copyAndSet(caller);
        ctx.setTraceId(UUID.randomUUID().toString());
        if (job.getRunByUserId() != null) {
            ctx.setUserId(String.valueOf(job.getRunByUserId()));
        }
        if (job.getRunByOrgId() != null) {
            ctx.setOrgId(job.getRunByOrgId());
        }
        if (job.getRunByLang() != null) {
            ctx.setLang(job.getRunByLang());
        }
        AbstractTask task = Registry.newInstance(job.getTaskClassname());
        task.setTaskId(taskId);
        try {
            task.execute(ctx, job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (RuntimeException e) {
            System.err.println("ERROR [JobDispatcher] task " + job.getTaskClassname() + " failed: " + e);
            e.printStackTrace();
        } finally {
            RequestContext.set(caller);
        }
        TaskInfo info = new TaskInfo();
        info.setTaskEnd(true);
        info.setTraceId(ctx.getTraceId());
        info.setData(task.getCustomData());
        return info;
    }
}
