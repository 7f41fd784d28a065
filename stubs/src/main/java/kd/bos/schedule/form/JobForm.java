package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.stub.Registry;

/**
 * Stand-in of the host platform (kd.bos): starts a job from a form. The task runs at once; then its
 * progress form ({@code sch_taskprogress}) closes and returns {@code {"taskinfo": <TaskInfo JSON>}} to
 * the close call-back; then the job's click class, if it exists, is clicked.
 */
public final class JobForm {
    private JobForm() {
    }

    public static String dispatch(JobFormInfo info, IFormView view) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo taskInfo = JobDispatcherImpl.run(info.getJobInfo(), taskId);
        if (info.getCloseCallBack() != null) {
            FormShowParameter progress = new FormShowParameter();
            progress.setFormId("sch_taskprogress");
            progress.setCaption(info.getCaption());
            progress.getCustomParams().put("sch_taskid", taskId);
            progress.setCloseCallBack(info.getCloseCallBack());
            view.showForm(progress);
            IFormView progressView = view.getView(progress.getPageId());
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            progressView.returnDataToParent(returnData);
            progressView.close();
        }
        String clickClass = info.getClickClassName();
        if (clickClass != null && exists(clickClass)) {
            AbstractTaskClick click = Registry.newInstance(clickClass);
            click.initialize(info, taskId, taskInfo, view, view);
            click.click(new ClickEventArgs(click));
        }
        return taskId;
    }

    private static boolean exists(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
