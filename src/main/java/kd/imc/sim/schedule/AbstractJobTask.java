/*
 * Starts a realtime background job with a progress form from a list or form plugin, and handles
 * the result when that form closes. Both entry points build a JobInfo through createJobInfo, which
 * puts the request under "request" in the job params and names the task class to run. formInfo
 * then chooses the close callback id and click class from that task class name and dispatches the
 * form on the plugin's view. dispatchTaskCloseCallback reads the serialized TaskInfo from the
 * close data and, once the task has ended, shows its errMsg as a success or tip notification.
 */
package kd.imc.sim.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailListPlugin;
import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPlugin;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 后台进度条
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * 后台进度条入口
     */
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String description) {
        // A null task class makes the job run the concrete subclass that this method is called on.
        JobInfo job = createJobInfo(listPlugin.getView(), request, description, null);
        // 发起后台进度条
        formInfo(job, listPlugin, listPlugin.getView());
    }

    /**
     * 后台进度条入口
     */
    public void formDispatchTask(AbstractFormPlugin formPlugin, Object request, String description, String taskClassName) {
        // taskClassName lets a form plugin run a task class other than this one; an empty name
        // falls back to this class.
        JobInfo job = createJobInfo(formPlugin.getView(), request, description, taskClassName);
        // 发起后台进度条
        formInfo(job, formPlugin, formPlugin.getView());
    }

    private JobInfo createJobInfo(IFormView view, Object request, String description, String taskClassName) {
        JobInfo job = new JobInfo();
        job.setAppId(view.getFormShowParameter().getAppId());
        job.setJobType(JobType.REALTIME);
        job.setName(description);
        // Each dispatch gets a fresh random UUID as its job id.
        job.setId(UUID.randomUUID().toString());
        // The current user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // isEmpty treats only null or "" as empty, so a whitespace-only name is used as given.
        if (StringUtils.isEmpty(taskClassName)) {
            job.setTaskClassname(this.getClass().getName());
        } else {
            job.setTaskClassname(taskClassName);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("request", request);
        job.setParams(dataMap);
        return job;
    }

    /**
     * 表单设置
     */
    private void formInfo(JobInfo job, IFormPlugin plugin, IFormView view) {
        JobFormInfo formInfo = new JobFormInfo(job);
        formInfo.setCanBackground(true);
        formInfo.setTimeout(3600);
        // These two red-confirm tasks and the invoice sync get their own click classes and callback ids. Each callback
        // id must match what the calling plugin handles when the form closes.
        if (job.getTaskClassname().equals("kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask")) {
            formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
            formInfo.setClickClassName("kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTaskClick");
        } else if (job.getTaskClassname().equals("kd.imc.sim.schedule.redconfirm.UpdateChooseRedConfirmTask")) {
            formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTaskUpdateChooseRedConfirm"));
            formInfo.setClickClassName("kd.imc.sim.schedule.redconfirm.UpdateChooseRedConfirmTaskClick");
        } else if (job.getTaskClassname().equals("kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask")) {
            formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchDevTaskCall"));
            formInfo.setClickClassName("kd.imc.sim.schedule.syncinvoice.SyncInvoiceTaskClick");
        } else {
            formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
            formInfo.setClickClassName("kd.bos.schedule.form.sample.MyTaskClick");
        }
        // Only the two bill-match list plugins offer a stop button on the progress form.
        if (plugin instanceof NegativeBillMatchListPlugin || plugin instanceof BillMatchDetailListPlugin) {
            formInfo.setCanStop(true);
        }
        JobForm.dispatch(formInfo, view);
    }

    /**
     * 进度条关闭回调方法
     */
    @SuppressWarnings("unchecked")
    public static void dispatchTaskCloseCallback(AbstractListPlugin listPlugin, Object returnData) {
        // returnData must be a Map, or the cast throws ClassCastException.
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");
        // A blank taskinfo string means nothing is shown.
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // Notifications appear only after the task has ended and has left data.
            if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                Boolean success = (Boolean) data.get("success");
                // success is unboxed, so task data without a success key throws
                // NullPointerException.
                if (success) {
                    // On success, errMsg is shown as the success text, and the list is then
                    // refreshed.
                    listPlugin.getView().showSuccessNotification((String) data.get("errMsg"));
                    listPlugin.getView().invokeOperation("refresh");
                    // The mail flag is read from the close result, not from the task data, and an
                    // absent flag counts as false.
                    boolean isSendRedEmail = result.get("isSendRedEmail") != null && (Boolean) result.get("isSendRedEmail");
                    if (isSendRedEmail) {
                        // Red-confirm bills are fetched first, and then all pending emails are
                        // sent.
                        RedConfirmBillMailHelper.getRedConfirmBill();
                        RedConfirmBillMailHelper.sendAllImmEmail();
                    }
                } else {
                    listPlugin.getView().showTipNotification((String) data.get("errMsg"));
                }
            }
        }
    }

}
