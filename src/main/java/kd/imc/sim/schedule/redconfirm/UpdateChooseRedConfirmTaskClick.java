/*
 * Handles a click on the red confirmation update job. When the task has ended, it reads the custom
 * data that UpdateChooseRedConfirmTask fed back and shows "errMsg" as a success or tip
 * notification, depending on "success". While the task is still running, it reopens the modal
 * progress form on the page that started the task. If that page has closed, it shows a message
 * instead.
 */
package kd.imc.sim.schedule.redconfirm;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 更新红字确认单进度跳转类
 * 
 */
public class UpdateChooseRedConfirmTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = this.queryTask();
		IFormView mainView = this.getMainView();
		IFormView parentView = this.getParentView();
		if (taskInfo.isTaskEnd()) {
			String dataResponse = taskInfo.getData();
			// Empty data means the task ended without feeding back a result, so nothing is shown.
			if (StringUtils.isEmpty(dataResponse)) {
				return;
			}
			
			// A missing or false "success" both fall through to the tip notification.
			Boolean success = JSON.parseObject(dataResponse).getBoolean("success");
			String errMsg = JSON.parseObject(dataResponse).getString("errMsg");
			if (Boolean.TRUE.equals(success)) {
				mainView.showSuccessNotification(errMsg);
			} else {
				mainView.showTipNotification(errMsg);
			}
		} else if (parentView == null) {
			mainView.showMessage(ResManager.loadKDString("\u542f\u52a8\u4efb\u52a1\u7684\u9875\u9762\u5df2\u7ecf\u5173\u95ed\uff0c\u4e0d\u80fd\u518d\u6253\u5f00\u8fdb\u5ea6\u754c\u9762", "UpdateChooseRedConfirmTaskClick_0", "imc-sim-formplugin", new Object[0]));
		} else {
			this.showProgressForm(parentView);
		}
	}
	
	/**
	 * Opens the standard task progress form only when none already exists. The form receives the
	 * app id, the serialised job info and the task id, and its page id is stored through
	 * setProgressPageId.
	 */
	private void showProgressForm(IFormView view) {
		if (!this.isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
				showParameter.setCaption(this.getJobFormInfo().getCaption());
			}

			showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
			String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
			showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
			// The job's own close callback is reused, so closing progress notifies the same
			// handler as the original dispatch.
			showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
			view.showForm(showParameter);
			this.getMainView().sendFormAction(view);
			this.setProgressPageId(showParameter.getPageId());
		}
	}
}
