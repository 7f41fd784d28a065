/*
 * Asks for confirmation before a red-flush submission and then runs the "red" operation on match
 * bills. red() runs first: if any selected bill is a normal invoice, it shows a three-button box
 * and cancels the current operation. When the box closes, redConfirmCallBack turns the chosen
 * button into an autoIssue option, maps list-node ids to target match bill ids, executes the
 * operation and reports the result. The two calls are tied together only by the callback id "red"
 * given to the plugin.
 */
package kd.imc.sim.formplugin.bill.matchbill.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPlugin;

/**
 * 负数发票匹配单控件
 *
 */
public class NegativeBillMatchControl {

    public void red(AbstractFormPlugin plugin, BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        // The box appears only when at least one bill's invoicetype is a normal invoice; otherwise
        // nothing is cancelled and the operation continues directly.
        if (Arrays.stream(bills).anyMatch(bill -> InvoiceUtils.isNormalInvoice(bill.getString("invoicetype")))) {
            // The plugin itself is the listener, so the close event reaches it tagged with the
            // action id "red".
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("red", plugin);
            // Maps the Yes, No and Cancel buttons to custom captions: submit and issue, submit
            // only, and cancel.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("提交开票", "NegativeBillMatchControl_2",
                            "imc-sim-formplugin", new Object[0]));
            btnNameMaps
                    .put(MessageBoxResult.No.getValue(), ResManager.loadKDString("提交", "NegativeBillMatchControl_3",
                            "imc-sim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                    "NegativeBillMatchControl_4", "imc-sim-formplugin", new Object[0]));

            plugin.getView().showConfirm(
                    ResManager.loadKDString("当前所选单据包含税控普票，确认提交？", "NegativeBillMatchControl_5",
                            "imc-sim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            // 取消本次操作，弹框后异步处理，无需改动后续操作流程
            args.setCancel(true);
        }
    }

    public void redConfirmCallBack(AbstractFormPlugin plugin, MessageBoxClosedEvent messageBoxClosedEvent,
                                   Object[] ids) {

        // Yes gives autoIssue "1" and any other result gives "0"; MatchBillRedOpPlugin issues the
        // red invoices automatically only on "1".
        OperateOption operateOption = OperateOption.create();
        // 开票
        operateOption.setVariableValue("autoIssue", (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) ? "1" : "0");

        if (plugin instanceof NegativeBillMatchListPlugin) {
            // 列表节点负数并且目标单也是负数时，需要把目标单id取出来，再操作
            DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryDistinctCollection(
                    "sim_matchbill_relation", "tbillid", "sbillid",
                    Arrays.stream(ids).collect(Collectors.toList()));

            // The ids become the distinct tbillid values of relation rows whose sbillid is among
            // the selected ids; with no relation rows the array is empty.
            ids = billRelations.stream().map(
                    matchbillRelation -> matchbillRelation.getLong("tbillid")
            ).toArray();
        }

        OperationResult operationResult = OperationServiceHelper
                .executeOperate("red", "sim_match_bill", ids, operateOption);

        if (operationResult.isSuccess()) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("红冲提交成功。", "NegativeBillMatchControl_0",
                    "imc-sim-formplugin", new Object[0]));
        } else {
            // The error message is built from the failed operation result.
            plugin.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
        }
    }
}
