/*
 * Checks an invoice before it is voided and reissued, and turns whatever the void popup returns
 * into a notification followed by a page refresh. Both methods are static, and the private
 * constructor keeps the class from being instantiated.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票作废：作废重开前的数据校验，作废弹窗返回结果的提示
 */
public class InvalidInvoiceControl {

    /** 已作废 */
    public static final String VOID_STATUS = "6";

    private InvalidInvoiceControl() {
    }

    /** 作废重开只能针对已作废、非空白作废的发票 */
    public static void checkInvalidData(DynamicObject invoice) {
        // A missing invoice is rejected before any field is read.
        if (invoice == null) {
            throw new KDBizException(ResManager.loadKDString("发票不存在或已被删除。", "InvalidInvoiceControl_0", "imc-sim-formplugin"));
        }
        // The status check comes before the abolish-type check, so an invoice that has not been
        // voided always reports its own number in the message.
        if (!VOID_STATUS.equals(invoice.getString("invoicestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票%s未作废，不能重开。", "InvalidInvoiceControl_1", "imc-sim-formplugin"),
                    invoice.getString("invoiceno")));
        }
        // Even a voided invoice is refused when abolishtype is "1".
        if ("1".equals(invoice.getString("abolishtype"))) {
            throw new KDBizException(ResManager.loadKDString("空白作废的发票不能重开。", "InvalidInvoiceControl_2", "imc-sim-formplugin"));
        }
    }

    /**
     * 作废弹窗返回：success 为全部成功；Map 带成功数 successNum、失败数 failNum 与失败原因 errorMsg；其余文本为失败原因
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        // With no return data, no notification is shown and no refresh happens.
        if (returnData == null) {
            return;
        }
        // Only the exact string "success" counts as full success; any other string falls through
        // to the failure branch at the end.
        if ("success".equals(returnData)) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发票作废成功。", "InvalidInvoiceControl_3", "imc-sim-formplugin"));
        } else if (returnData instanceof Map) {
            Map<?, ?> result = (Map<?, ?>) returnData;
            Object fail = result.get("failNum");
            // A missing failNum, or one whose text form is "0" (an Integer 0 or the string "0"),
            // is treated as all succeeded and shows only successNum.
            if (fail == null || "0".equals(String.valueOf(fail))) {
                plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("发票作废成功%s张。", "InvalidInvoiceControl_4",
                        "imc-sim-formplugin"), result.get("successNum")));
            } else {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票作废成功%1$s张，失败%2$s张：%3$s",
                        "InvalidInvoiceControl_5", "imc-sim-formplugin"), result.get("successNum"), fail, result.get("errorMsg")));
            }
        } else {
            // Any other object is shown through its string form as the failure reason.
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("发票作废失败：%s", "InvalidInvoiceControl_6",
                    "imc-sim-formplugin"), returnData));
        }
        // The refresh runs after every non-null result, whether it succeeded or failed.
        plugin.getView().invokeOperation("refresh");
    }
}
