/*
 * Discount dialog. It shows the tax rate as a percentage and the line amount, both taken from
 * custom params. The discount rate and discount amount fields are kept in step through
 * propertyChanged, which uses a page-cache flag so that the update it triggers does not bounce
 * back. On confirm, the discount must not exceed the amount and must not be zero; a valid discount
 * is returned to the parent view.
 */
package kd.imc.sim.formplugin.issuing;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 折扣页面
 */
public class DiscountDialogPlugin extends AbstractFormPlugin {

    /**
     * 新增数据时赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            // 设置税率和商品金额
            double taxRate = Double.parseDouble(String.valueOf(customParams.get("taxrate")));
            DecimalFormat df = new DecimalFormat("0%");
            String taxRateText=df.format(taxRate);
            this.getModel().setValue("taxrate", taxRateText);
            this.getModel().setValue("amount", customParams.get("amount"));
        }
    }

    /**
     * 监听字段变化，折扣率与折扣金额联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag is read and removed on every change, so it affects only the next event. Before
        // a programmatic setValue, the flag is set to the name of the field about to change. That
        // field's event then finds its own name and does not recompute the other field.
        String change = this.getPageCache().get("change");
        this.getPageCache().remove("change");
        if (!"discountrate".equals(change) && "discountrate".equals(e.getProperty().getName())){
            BigDecimal rate= (BigDecimal) e.getChangeSet()[0].getNewValue();
            // The amount is held as a string and parsed to BigDecimal before any arithmetic.
            BigDecimal amount = new BigDecimal((String)this.getModel().getValue("amount"));
            this.getPageCache().put("change", "discount");
            // Example: amount "200" and rate 15 give 200 × 15 / 100 = 30.00, rounded half-up to 2
            // places.
            this.getModel().setValue("discount", amount.multiply(rate).divide(new BigDecimal(100),2, BigDecimal.ROUND_HALF_UP));
        }
        if (!"discount".equals(change) && "discount".equals(e.getProperty().getName())){
            BigDecimal discount =(BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal amount = new BigDecimal((String)this.getModel().getValue("amount"));
            this.getPageCache().put("change", "discountrate");
            // Example: discount 30 and amount 200 give 30 × 100 / 200 = 15.00, rounded half-up to
            // 2 places.
            this.getModel().setValue("discountrate", discount.multiply(new BigDecimal(100)).divide(amount,2, BigDecimal.ROUND_HALF_UP));
        }
    }
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("confirm");
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();

        if ("confirm".equals(source.getKey())) {

            BigDecimal discount = (BigDecimal) this.getModel().getValue("discount");
            BigDecimal amount = new BigDecimal((String)this.getModel().getValue("amount"));
            // A discount equal to the amount passes; only a larger one is rejected.
            if (discount.compareTo(amount)>0){
                this.getView().showTipNotification(ResManager.loadKDString("“折扣金额”应小于等于“明细金额”。", "DiscountDialogPlugin_0",
                        "imc-sim-formplugin", new Object[0]));
                return;
            }
            // The zero check runs after the upper-bound check, so a discount of 0 gets its own
            // message.
            if (MathUtils.isZero(discount)){
                this.getView().showTipNotification(ResManager.loadKDString("“折扣金额”不能为0。", "DiscountDialogPlugin_1",
                        "imc-sim-formplugin", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(discount);
            this.getView().close();
        }

    }
}
