/*
 * Handles the declaration list toolbar. collectbill checks the collect permission and opens the
 * collection dialog, and collectquery opens the collection-record page. When the collection dialog
 * closes with data, the returned JSON is parsed into a BgdCollectResponse, and a summary or error
 * is shown. The list is refreshed only when some declarations were counted.
 */
package kd.imc.sim.formplugin.decalaration;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;

/**
 * 报关单列表插件
 */
public class DeclarationBillPlugin extends AbstractListPlugin {
    public static  final String COLLECT_BILL = "collectbill";
    public static  final String COLLECT_QUERY = "collectquery";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(COLLECT_BILL);
        addClickListeners(COLLECT_BILL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case COLLECT_BILL:
                // The collect permission is checked before the dialog opens.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_BGD_COLLECT);
                ViewUtil.openDialog(this,null,"sim_collect_declar_bill","sim_collect_declar_bill");
                break;
            case COLLECT_QUERY:
                ViewUtil.openDialog(this,null,"sim_collect_record_page","sim_collect_record_page");
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData=e.getReturnData();
        // Only the collection dialog's result is handled. A blank value means that dialog returned
        // nothing, which happens whenever it did not succeed.
        if ("sim_collect_declar_bill".equals(actionId) && StringUtils.isNotBlank(returnData)) {
            BgdCollectResponse response = JSONObject.parseObject((String) e.getReturnData(), BgdCollectResponse.class);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                String description;
                // For example, 3 new + 2 updated + 1 failed gives a total of 6, and the message
                // reports 5 collected and 1 failed. A total of 0 shows the no-data message
                // instead.
                int totalNum = response.getNewBgdNums() + response.getUpdateNums() + response.getFailedBgdNums();
                if (totalNum == 0) {
                    description = ResManager.loadKDString("所选时间范围未查询到“报关单”。", "DeclarationBillPlugin_0", "imc-sim-formplugin");
                } else {
                    description = String.format(ResManager.loadKDString("本次采集成功%1$s条报关单，采集失败%2$s条单据。"
                            , "DeclarationBillPlugin_1", "imc-sim-formplugin"), (response.getNewBgdNums() + response.getUpdateNums()), response.getFailedBgdNums());
                    // A refresh happens only when the total is non-zero, so the list reloads only
                    // if something was counted.
                    getView().invokeOperation("refresh");
                }
                getView().showSuccessNotification(description, 5000);
            } else {
                getView().showErrorNotification(response.getErrorMsg());
            }
        }
    }
}
