/*
 * Dialog for entering a deduction against a line amount. The amount comes in as a custom param. On
 * btnok, the deduction is checked against the sign of the amount. A failed check shows a tip for
 * 2000 ms and leaves the dialog open. A passing value is returned to the parent view and the
 * dialog closes.
 */
package kd.imc.sim.formplugin.issuing;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.BigDecimalUtil;

public class DeductionDialogPlugin extends AbstractFormPlugin {

    private static final String PAGE_KEY_BTNOK = "btnok";

    /**
     * 新增数据时赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without custom params the amount field stays empty.
        if (customParams != null) {
            // 设置商品金额
            this.getModel().setValue("amount", customParams.get("amount"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(PAGE_KEY_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (PAGE_KEY_BTNOK.equals(source.getKey())) {
            BigDecimal deduction = (BigDecimal) this.getModel().getValue("deduction");
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            // For a negative (red invoice) amount the deduction must be negative and strictly
            // greater than the amount. Example with amount -100: -30 passes, while 0, -100 and
            // -120 are rejected.
            if (BigDecimalUtil.lessZero(amount)) {
                // A missing deduction is rejected here, before the compareTo below would need a
                // value.
                if (deduction == null || deduction.compareTo(BigDecimal.ZERO) >= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("红票扣除金额不允许大于0。", "DeductionDialogPlugin_0",
                            "imc-sim-formplugin", new Object[0]), 2000);
                    return;
                }

                // 负数金额校验
                if (deduction.compareTo(amount) <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“扣除金额面值”应小于“商品金额”。",
                            "DeductionDialogPlugin_1",
                            "imc-sim-formplugin", new Object[0]), 2000);
                    return;
                }
            } else {
                // For a zero or positive amount the deduction must be above 0. A null deduction is
                // rejected here.
                if (deduction == null || deduction.compareTo(BigDecimal.ZERO) <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("扣除金额应大于等于0。", "DeductionDialogPlugin_2",
                            "imc-sim-formplugin", new Object[0]), 2000);
                    return;
                }

                // 正数金额校验
                if (deduction.compareTo(amount) >= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“扣除金额”应小于“商品金额”。",
                            "DeductionDialogPlugin_3",
                            "imc-sim-formplugin", new Object[0]), 2000);
                    return;
                }
            }

            this.getView().returnDataToParent(deduction);

            this.getView().close();
        }
    }
}
