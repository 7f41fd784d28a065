/*
 * Handles the closing of pages and confirm boxes opened from the red info list, with each method
 * bound by CallBackAnnotation to a page or action id. Most paths end in refreshList, which clears
 * the selection and reloads the list. editOrg and rollbackOri both act on the currently selected
 * rows through loadSelected, so they must run before the selection is cleared.
 */
package kd.imc.sim.formplugin.redinfo.callback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.formplugin.editorg.EditOrgController;
import kd.imc.sim.formplugin.redinfo.RedInfoListPlugin;

public class RedInfoListCallBack {

    /**
     * 新增：发票基本信息弹窗返回的申请方、蓝票与组织，打开红字信息表编辑页
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_red_info_dialog", callback = CallBackEnum.CLOSED)
    public void addRedInfo(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null return means the dialog was closed without confirming.
        if (returnData != null) {
            ViewUtil.openMainNewTabPage(that, null, returnData, "sim_red_info_edit", "sim_red_info_edit");
        }
    }

    /**
     * 下载、导入、查看、编辑、开票页面关闭后刷新列表
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = {"sim_red_info_download", "sim_red_info_import", "sim_red_info", "sim_red_info_edit",
            "sim_red_info_openinvoice"}, callback = CallBackEnum.CLOSED)
    public void refreshCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }

    /**
     * 维护组织：组织选择弹窗返回的组织写入所选红字信息表
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = EditOrgController.ACTION_ID, callback = CallBackEnum.CLOSED)
    public void editOrg(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Null return data means the org dialog was closed without a choice, and the list is
        // refreshed either way. Otherwise the returned value becomes the org of every selected
        // row, and the rows are saved through update.
        if (event.getReturnData() != null) {
            DynamicObject[] redInfos = loadSelected(that);
            for (DynamicObject redInfo : redInfos) {
                redInfo.set("org", event.getReturnData());
            }
            SaveServiceHelper.update(redInfos);
            that.getView().showSuccessNotification(ResManager.loadKDString("组织修改成功。", "RedInfoListCallBack_0", "imc-sim-formplugin"), 3000);
        }
        refreshList(that);
    }

    /**
     * 开票申请单已确认应收：确认后冲销所关联的应收单，再红冲开票
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "cancelOrRedArInvoice", callback = CallBackEnum.CONFIRM)
    public void cancelOrRedArInvoice(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Any answer other than Yes leaves the application bills and the list untouched.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The bill keys come from the page cache entry cancelOrRedArInvoiceBillPks, which must be
        // filled before this confirm box is shown. The receivables are written off first, and only
        // then does issueRedInvoice run. The cast means the calling plugin has to be a
        // RedInfoListPlugin.
        BotpHelper.writeOffArBillAndAddMark(that.getPageCache().get("cancelOrRedArInvoiceBillPks"), "sim_red_info");
        ((RedInfoListPlugin) that).issueRedInvoice();
    }

    /**
     * 回退：释放所选红字信息表占用的开票申请单可开余额，删除关联关系与红字信息表
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "rollbackori", callback = CallBackEnum.CONFIRM)
    public void rollbackOri(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The rows are loaded and handed to the rollback helper before the delete runs, so the
        // helper still sees them. The delete and the count in the message both come from the same
        // selection.
        DynamicObject[] redInfos = loadSelected(that);
        new BillRollbackHelper().deleteRelateAndRollbackOriginalbill(redInfos, "sim_red_info");
        DeleteServiceHelper.delete("sim_red_info", ((IListView) that.getView()).getSelectedRows().getPrimaryKeyValues());
        that.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功回退%s条数据。", "RedInfoListCallBack_1",
                "imc-sim-formplugin"), redInfos.length));
        refreshList(that);
    }

    private DynamicObject[] loadSelected(AbstractFormPlugin that) {
        // Loads full sim_red_info objects for the primary keys currently selected in the list
        // view.
        return BusinessDataServiceHelper.load(((IListView) that.getView()).getSelectedRows().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_red_info"));
    }

    /**
     * 刷新列表
     *
     * @param that
     */
    private void refreshList(AbstractFormPlugin that) {
        IListView view = (IListView) that.getView();
        view.clearSelection();
        view.refresh();
    }
}
