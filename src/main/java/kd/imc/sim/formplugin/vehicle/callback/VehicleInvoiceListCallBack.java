/*
 * Closed-dialog handlers for the vehicle invoice list. CallBackAnnotation binds each handler to
 * callback keys declared on VehicleInvoiceListPlugin. The red-flush dialogs pass their return map
 * on to open the red confirmation add page. The void dialog's result goes to
 * InvalidInvoiceControl.
 */
package kd.imc.sim.formplugin.vehicle.callback;

import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin;

/**
 * Each handler receives the plugin that opened the dialog as that. One red-flush handler serves
 * three callback keys.
 */
public class VehicleInvoiceListCallBack {

    /**
     * 机动车、二手车红冲：红冲弹窗返回的原蓝票、申请方、红冲原因与账号，用于新增红字确认单
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = {VehicleInvoiceListPlugin.CALLBACK_SIM_VEHICLE_BATCH_RED_ALLE, VehicleInvoiceListPlugin.USED_CAR_CALL_BACK_KEY,
            VehicleInvoiceListPlugin.CALLBACK_SIM_VEHICLE_BATCH_RED}, callback = CallBackEnum.CLOSED)
    public void batchRedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The return data is cast to a map without a check.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null return means the red dialog was closed without confirming.
        if (returnData != null) {
            RedConfirmBillListPlugin.openRedConfirmAddPage(that, returnData);
        }
    }

    /**
     * 发票作废：作废弹窗返回的作废结果
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = VehicleInvoiceListPlugin.CALLBACK_SIM_VEHICLE_BATCH_INVALID, callback = CallBackEnum.CLOSED)
    public void batchInvalidCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The return data is passed on as is; all handling of success and failure happens in
        // handlerInvalidSuccessOrErrorReturn.
        InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, event.getReturnData());
    }
}
