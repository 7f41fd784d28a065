/*
 * Handles clicks on the red confirmation download job in the schedule UI. If the task has ended
 * with result data, it opens the sim_red_down_record list filtered by the task's trace id, which
 * the job stored as the record's task id. While the task runs, it opens a modal progress form on
 * the view that started it, unless that view has closed.
 */
package kd.imc.sim.schedule.redconfirm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class RedConfirmBillDownloadTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView mainView = this.getMainView();
        IFormView parentView = this.getParentView();
        // An ended task with empty result data opens nothing.
        if (taskInfo.isTaskEnd()) {
            // 查看下载记录
            String dataResponse = taskInfo.getData();
            if (StringUtils.isEmpty(dataResponse)) {
                return;
            }
            ListShowParameter parameter = ShowFormHelper.createShowListForm("sim_red_down_record", false);
            // The trace id matches the taskid the job saved with its download record.
            QFilter baseFilter = new QFilter("taskid", "=", taskInfo.getTraceId());
            parameter.getListFilterParameter().getQFilters().add(baseFilter);
            parameter.setLookUp(false);
            parameter.setCaption(ResManager.loadKDString("红字确认下载记录", "RedConfirmBillDownloadTaskClick_0","imc-sim-formplugin"));

            mainView.showForm(parameter);
        } else if (parentView == null) {
            // 如果parentView为null表示启动任务的页面已经关闭了,不能再打开进度界面了
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面",
                    "RedConfirmBillDownloadTaskClick_1","imc-sim-formplugin"));
        } else {
            // 查看进度
            showProgressForm(parentView);
        }

    }

    private void showProgressForm(IFormView view) {
        // The check keeps repeated clicks from stacking a second progress dialog.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }
            // The app id, the serialised job info and the task id are passed so the progress form
            // can identify which job and task to show.
            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
