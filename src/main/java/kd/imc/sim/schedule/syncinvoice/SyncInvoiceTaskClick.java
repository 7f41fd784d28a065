/*
 * Handles a click on the scheduled invoice-sync task. Once the queried task has ended, it parses
 * the task's result string as JSON and shows either a localized count of synced invoices or the
 * task's error message.
 */
package kd.imc.sim.schedule.syncinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 描述: 定时任务 同步在线开票点击事件
 **/
public class SyncInvoiceTaskClick extends AbstractTaskClick {

    private static Log logger = LogFactory.getLog(SyncInvoiceTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        // 任务执行完成，提示同步成功发票条数
        if (taskInfo.isTaskEnd()) {
            String dataResponse = taskInfo.getData();
            // An ended task with no result data shows no message, so JSON parsing is only reached
            // with text.
            if(StringUtils.isEmpty(dataResponse)){
                return;
            }
            logger.info("点击输出参数为-SyncInvoiceTaskClick-dataResponse：{}", dataResponse);
            JSONObject json = JSON.parseObject(dataResponse);
            logger.info("点击输出参数为-SyncInvoiceTaskClick-dataResponse：{}", dataResponse);
            // The result is read as having a success flag, with invoiceCount on success and errMsg
            // on failure; either value fills the %s in the loaded resource string.
            if (json.getBoolean("success")) {
                getMainView().showMessage(String.format(ResManager
                        .loadKDString("同步成功%s条发票", "SyncInvoiceTaskClick_1", "imc-sim-formplugin")
                        , json.getString("invoiceCount")));
            } else {
                getMainView().showMessage(String.format(ResManager
                        .loadKDString("任务执行失败，提示为“%s”。", "SyncInvoiceTaskClick_2", "imc-sim-formplugin")
                        , json.getString("errMsg")));
            }
        }
    }
}
