/*
 * Validates a discount rate entered in a dialog and, on OK, returns it to the opening form in a
 * map under discount. The value must be a plain number with at most two decimals, greater than 0
 * and at most 100. Each failure shows its own error and keeps the dialog open.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description  修改折扣率
 **/
public class RedConfirmBillEditDiscountPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    private static final String DISCOUNT = "discount";

    /**
     * Accepts digits with an optional dot and one or two decimals; there is no sign, exponent or
     * leading dot, so -5, 1e2 and .5 are rejected.
     */
    private static final String REGEX = "^\\d+(\\.\\d{1,2})?$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased, so a control keyed BTNOK also matches.
        String key = c.getKey().toLowerCase();
        // String.valueOf turns a null field into the text "null", so an unset field fails the
        // pattern check rather than the blank check.
        String discount = String.valueOf(this.getModel().getValue("discount"));
        // Because of the short-circuit, validation and its error messages run only for btnok.
        if (BTNOK.equals(key) && validateDiscount(discount)) {
            HashMap<String, Object> params = Maps.newHashMap();
            // The raw model value is returned, not the validated string.
            params.put("discount", this.getModel().getValue("discount"));
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    private boolean validateDiscount(String discount) {
        if (discount == null
                || discount.trim().isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("折扣率不能为空。",
                    "RedConfirmBillEditDiscountPlugin_0",
                    "imc-sim-formplugin"));
            return false;
        }
        if (!discount.matches(REGEX)) {
            this.getView().showErrorNotification(ResManager.loadKDString("折扣率仅支持数值，最多两位小数。",
                    "RedConfirmBillEditDiscountPlugin_1",
                    "imc-sim-formplugin"));
            return false;
        }
        BigDecimal discountValue = new BigDecimal(discount);
        // The bounds are compared on the BigDecimal value, so 0 and 0.00 fail, 100.00 passes and
        // 100.01 fails.
        if (discountValue.compareTo(BigDecimal.ZERO) > 0
                && discountValue.compareTo(new BigDecimal(100))<=0) {
            return true;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("折扣率应大于0且小于等于100。",
                "RedConfirmBillEditDiscountPlugin_2",
                "imc-sim-formplugin"));
        return false;
    }
}
