/*
 * Handles the confirm-box and dialog-close callbacks of the bill selection and split workbench,
 * each method bound by its annotation to a callback key and given the owning form plugin as that.
 * Several handlers read values the plugin left in the page cache. Many push their outcome back to
 * the front-end custom control under an action key such as preview/save_data or
 * process/nextstepcheck. Some form chains: the save confirmation opens sim_data_save_tip, whose
 * close lands in saveDataCallBack; the discount tip opens sim_process_discount, whose close lands
 * in closeProcessDiscount; and the print tip reopens itself through its own callback key.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

/**
 * @description:选单、拆分工作台的回调事件
 */

public class OriginalSplitWorkbenchCallBack {

    /**
     * Logs the cause of a failed save in saveDataConfirmCallBack.
     */
    private static final Log LOGGER = LogFactory.getLog(OriginalSplitWorkbenchCallBack.class);

    /**
     * 拆分工作台返回确认回调事件
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "workbrach_checkout", callback = CallBackEnum.CONFIRM)
    public void workOutConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Any answer other than Yes leaves the workbench open.
        if (event.getResult() == MessageBoxResult.Yes) {
            that.getView().close();
        }
    }


    /**
     * 保存拆分工作台数据
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "data_save", callback = CallBackEnum.CONFIRM)
    public void saveDataConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // On a declined save the control is told the save failed so it can restore its state, and
        // the being_save_bill flag is cleared so another save can start.
        if (event.getResult() != MessageBoxResult.Yes) {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "preview/save_data");
            that.getPageCache().remove("being_save_bill");
            return;
        }
        // The payload cached before the confirm box was shown; it supplies the bill numbers, the
        // previewDataSave switch, the rows to save and the data shown in the tip dialog.
        String saveDataJsonArs = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "saveDataJsonArs");
        JSONObject jsonArs = JSONObject.parseObject(saveDataJsonArs);
        //获取当前操作数据的单据号码，用于操作数据锁
        List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(jsonArs);
        //获取当前用户所属机构，用于操作数据锁
        String orgId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg");

        // The batch number plus org id marks this save's locks, and the same value is handed to
        // the release call in the outer finally.
        String lockCacheVal = UUID.getBatchNumber() + orgId;
        // Long.parseLong throws NumberFormatException on a non-numeric org id; that happens
        // outside the inner try, so it skips the error notification and rollback but still runs
        // the outer finally.
        try {
            //获取相关单据操作数据锁
            BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"),Long.parseLong(orgId), lockCacheVal);

            // The save runs in its own new transaction, so a rollback here only undoes the rows
            // written by this save.
            TXHandle tx = TX.requiresNew();
            try {
                // 转换数据
                Map<String, List<DynamicObject>> jsonList = BillSplitWorkBenchUtil.json2Array(that, jsonArs);
                // 保存数据
                BillProcessTabUtil.saveInvoiceData(jsonList);
                // 页面提示保存成功
                Map<String, Object> customMap = Maps.newHashMap();
                // The tip dialog gets the treated bill list, the split rules and the org id; its
                // close is handled by saveDataCallBack.
                customMap.put("data", jsonArs.getJSONArray("treatmentShowBillList"));
                customMap.put("splitrule", jsonArs.getJSONArray("splitrule"));
                customMap.put("orgId", orgId);
                ViewUtil.openDialog(that, customMap, "sim_data_save_tip", "sim_data_save_tip");
            } catch (Throwable e) {
                // Any Throwable is caught and not rethrown: it is logged, shown to the user,
                // reported to the control, and the transaction is marked for rollback.
                LOGGER.error(String.format("saveDataConfirmCallBack:%s", e.getMessage()), e);
                // 将错误信息抛回前台
                that.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败:%s",
                        "OriginalSplitWorkbenchCallBack_0", "imc-sim-formplugin",new Object[0]), e.getMessage()));
                // 保存失败，通知前台恢复状态
                AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "preview/save_data");
                tx.markRollback();
            } finally {
                // Closing the handle either commits or, after markRollback, rolls back.
                tx.close();
            }

            //操作完数据锁后移除缓存数据
        } finally {
            // Runs even when taking the lock or saving fails, so the being_save_bill flag and the
            // bill locks are always released.
            that.getPageCache().remove("being_save_bill");
            BillOperationLockUtil.unOperationLook(orgId, billNos,lockCacheVal);
        }


    }

    /**
     * Fires when the save tip dialog opened by saveDataConfirmCallBack closes.
     */
    @CallBackAnnotation(value = "sim_data_save_tip", callback = CallBackEnum.CLOSED)
    public void saveDataCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventSaveData(that, event);
    }

    /**
     * Fires when the seller address dialog closes; the result is handled by BillProcessTabUtil.
     */
    @CallBackAnnotation(value = "preview/change_saler_address", callback = CallBackEnum.CLOSED)
    public void selectSalerAddrCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventSelectSalerAddr(that, event);
    }

    /**
     * 打印回调事件
     *
     * @param event
     */
    @CallBackAnnotation(value = "sim_inv_print_tipCALLBACK", callback = CallBackEnum.CLOSED)
    public void printCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {

        // A cancel result or no return data ends the print flow and reports issue/showDetail as
        // failed to the control.
        if ("InvPrintTipCancel".equals(event.getReturnData()) || null == event.getReturnData()) {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "issue/showDetail");
        } else {
            if (event.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                // Any other return map reopens the print tip with the same callback key, so the
                // tip keeps coming back until it is cancelled or closed without data.
                ViewUtil.openDialog(that, returnData, "sim_inv_print_tip", "sim_inv_print_tipCALLBACK");
            }
        }
    }

    /**
     * Passes the common confirm box result to BillProcessTabUtil.
     */
    @CallBackAnnotation(value = "common/show_confirm", callback = CallBackEnum.CONFIRM)
    public void showConfirmConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        BillProcessTabUtil.handleCustomEventShowConfirm(that, event);
    }

    @Deprecated
    public void billSplitProcessNextCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    /**
     * 查询商品回调函数
     *
     * @param that
     */
    @CallBackAnnotation(value = "queryGoods", callback = CallBackEnum.CLOSED)
    public void queryGoods(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Closing the goods lookup without a selection changes nothing.
        if (event.getReturnData() == null) {
            return;
        }
        Map<String, Object> showDataMap = CreateInvoiceControl.handleGoodsCodeCloseCallBack(event, that);
        String goodsName = (String) showDataMap.get("xmmc");
        if(goodsName != null){
            // Strips one leading star-wrapped category prefix from the item name, e.g. *A1*Widget
            // becomes Widget; a name without that prefix is left as it is.
            goodsName = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
            showDataMap.put("xmmc",goodsName);
        }
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, showDataMap, "process/queryGoods");
    }

    /**
     * Confirming runs the next split step with the parameter cached under process/nextStep;
     * declining tells the control to cancel the edit.
     */
    @CallBackAnnotation(value = "process/nextStep", callback = CallBackEnum.CONFIRM)
    public void nextStep(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            String nextStepParam = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "process/nextStep");
            BillSplitWorkBenchUtil.processNextStep(that, nextStepParam);
        } else {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, null, "process/editCancel");
        }
    }

    /**
     * 确认后打开折扣页面
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_process_discounttip", callback = CallBackEnum.CONFIRM)
    public void processDiscountTipConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Declining does nothing; Yes opens the discount dialog with the parameters cached as
        // JSON, and its close is handled by closeProcessDiscount.
        if (event.getResult() == MessageBoxResult.Yes) {
            String processDiscountParams = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "sim_process_discount");
            ViewUtil.openDialog(that, SerializationUtils.fromJsonString(processDiscountParams, Map.class), "sim_process_discount", "sim_process_discount");
        }
    }

    /**
     * 更新控件状态
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_process_discount", callback = CallBackEnum.CLOSED)
    public void closeProcessDiscount(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Without return data the dialog was closed without a result and nothing is updated.
        Map<String, Object> processMap = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            // Caches the invRealtion entry of the returned map as JSON under invRelations before
            // the map is passed to the zero-rate and preview helpers and sent to the control.
            AbstractBillWorkbenchCustomEvent.putPageCache(that, "invRelations", SerializationUtils.toJsonString(processMap.get("invRealtion")));
            ZeroTaxRateShowHelper.dealProcessInvoiceAndItem(processMap);
            BillSplitWorkBenchUtil.createInvoiceTempPreview(processMap);
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/nextstepcheck");
        }
    }

    /**
     * Forwards the specified-discount result to the control under the same key; closing without
     * data sends nothing.
     */
    @CallBackAnnotation(value = "process/specifiedDiscount", callback = CallBackEnum.CLOSED)
    public void closeSpecifiedDiscount(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> processMap = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/specifiedDiscount");
        }
    }

    /**
     * 购方选择回调
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "process/openbuyerlist", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The selected buyer rows are handed to a new OriginalBillWorkbenchCallBack, which fills
        // in the buyer.
        if (event.getReturnData() != null) {
            new OriginalBillWorkbenchCallBack().queryBuyerReturn(that, (ListSelectedRowCollection) event.getReturnData());
        }
    }
}
