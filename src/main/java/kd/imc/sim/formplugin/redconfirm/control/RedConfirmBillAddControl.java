/*
 * Keeps a red confirmation bill's entry lines consistent while the user edits them. Each edit
 * handler validates the new value and derives amount and tax from the edited field and the row's
 * tax rate. It then rewrites taxamount and the unit prices through updateField and re-totals the
 * header. Model writes happen inside beginInit/endInit and are pushed to the view explicitly.
 * Amounts must be zero or negative and no larger in magnitude than the same field on the original
 * blue invoice line, read from the page cache by originseq. Unit prices must be non-negative
 * because the sign comes from the quantity.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillAddPlugin;

/**
 * 红字确认单录入页明细计算：数量、单价、金额、税额、税率互相联动，明细金额不能为正、绝对值不能超过原蓝票，表头合计随明细更新
 */
public class RedConfirmBillAddControl {

    /**
     * Scale for unit prices; amounts and tax use 2 decimals.
     */
    private static final int PRICE_SCALE = 13;

    /**
     * Holds static helpers only and is never instantiated.
     */
    private RedConfirmBillAddControl() {
    }

    /**
     * Parses the row's taxrate into a fraction. "13%" and "13" both give 0.13, because a percent
     * sign or a value of 1 or more shifts two places, while "0.13" stays 0.13. Empty or
     * non-numeric text gives 0, so the tax becomes 0.
     */
    private static BigDecimal rate(IDataModel model, int row) {
        Object rate = model.getValue("taxrate", row);
        String text = rate == null ? "" : rate.toString().replace("%", "").trim();
        if (StringUtils.isBlank(text) || !text.matches("-?\\d+(\\.\\d+)?")) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = new BigDecimal(text);
        boolean percent = rate.toString().contains("%");
        return percent || value.compareTo(BigDecimal.ONE) >= 0 ? value.movePointLeft(2) : value;
    }

    /** 表头合计金额、税额、价税合计按明细重算 */
    public static void countHeadAmount(RedConfirmBillAddPlugin plugin) {
        IDataModel model = plugin.getModel();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        int count = model.getEntryRowCount("items");
        for (int i = 0; i < count; i++) {
            amount = amount.add(BigDecimalUtil.transDecimal(model.getValue("amount", i)));
            tax = tax.add(BigDecimalUtil.transDecimal(model.getValue("tax", i)));
        }
        // beginInit/endInit keep these writes from firing the model's change events, and the
        // updateView calls then refresh the controls.
        model.beginInit();
        try {
            model.setValue("invoiceamount", amount);
            model.setValue("totaltax", tax);
            model.setValue("totalamount", amount.add(tax));
        } finally {
            model.endInit();
        }
        plugin.getView().updateView("invoiceamount");
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
    }

    /** 原蓝票该行的缓存值（originseq 对应） */
    private static JSONObject blueItem(RedConfirmBillAddPlugin plugin, int row) {
        // The cache is a JSON object keyed by originseq. No cache, or no entry for the row, yields
        // null, which turns off the blue-invoice limit.
        String cache = plugin.getPageCache().get("blueInvoiceItems");
        if (StringUtils.isBlank(cache)) {
            return null;
        }
        return JSONObject.parseObject(cache).getJSONObject(String.valueOf(plugin.getModel().getValue("originseq", row)));
    }

    /**
     * 新值须小于等于 0，且绝对值不超过原蓝票该行对应值；不满足时提示并恢复原值
     */
    private static boolean check(RedConfirmBillAddPlugin plugin, int row, String key, String name, BigDecimal newValue, BigDecimal oldValue) {
        String msg = null;
        // Positive values fail first. The blue limit is checked only for zero or negative values
        // and is skipped when the limit is missing or zero. Example: with a blue amount of 100,
        // -120 fails and -80 passes.
        if (newValue != null && newValue.signum() > 0) {
            msg = String.format(ResManager.loadKDString("“%s”应小于等于0。", "RedConfirmBillAddControl_0", "imc-sim-formplugin"), name);
        } else {
            JSONObject blue = blueItem(plugin, row);
            BigDecimal limit = blue == null ? null : blue.getBigDecimal(key);
            if (newValue != null && limit != null && limit.signum() != 0 && newValue.abs().compareTo(limit.abs()) > 0) {
                msg = String.format(ResManager.loadKDString("“%s”绝对值不能大于原蓝票的值。", "RedConfirmBillAddControl_1", "imc-sim-formplugin"), name);
            }
        }
        if (msg == null) {
            return true;
        }
        // On failure a tip shows for 3000 ms and the field named by key is reset to oldValue.
        plugin.getView().showTipNotification(msg, 3000);
        setValues(plugin, row, key, oldValue);
        return false;
    }

    private static void setValues(RedConfirmBillAddPlugin plugin, int row, Object... keyValues) {
        IDataModel model = plugin.getModel();
        model.beginInit();
        try {
            // keyValues alternate field name and value, so the array must have even length.
            for (int i = 0; i < keyValues.length; i += 2) {
                model.setValue((String) keyValues[i], keyValues[i + 1], row);
            }
        } finally {
            model.endInit();
        }
        // Refreshes the whole row once, after all writes.
        plugin.getView().updateView("items", row);
    }

    /** 由金额、税额重算价税合计与单价；skipKey 为刚编辑、不再回写的字段 */
    public static void updateField(RedConfirmBillAddPlugin plugin, int row, String skipKey) {
        IDataModel model = plugin.getModel();
        BigDecimal amount = BigDecimalUtil.transDecimal(model.getValue("amount", row));
        // Example: amount -100, tax -13 and num -2 give taxamount -113, unitprice 50 and
        // taxunitprice 56.5.
        BigDecimal taxAmount = amount.add(BigDecimalUtil.transDecimal(model.getValue("tax", row)));
        BigDecimal num = BigDecimalUtil.transDecimal(model.getValue("num", row));
        // skipKey keeps the field the user just typed from being overwritten by a recomputed
        // value.
        if (!"taxamount".equals(skipKey)) {
            setValues(plugin, row, "taxamount", taxAmount);
        }
        // With a zero quantity the prices are left as they were, and nothing is divided.
        if (num.signum() != 0) {
            if (!"unitprice".equals(skipKey)) {
                setValues(plugin, row, "unitprice", amount.divide(num, PRICE_SCALE, RoundingMode.HALF_UP));
            }
            if (!"taxunitprice".equals(skipKey)) {
                setValues(plugin, row, "taxunitprice", taxAmount.divide(num, PRICE_SCALE, RoundingMode.HALF_UP));
            }
        }
    }

    /** 由不含税金额和税率算税额，再重算其余字段 */
    private static void byAmount(RedConfirmBillAddPlugin plugin, int row, BigDecimal amount, String skipKey) {
        // Tax is amount times rate, rounded to cents: -100 at 13% gives -13.00.
        BigDecimal tax = amount.multiply(rate(plugin.getModel(), row)).setScale(2, RoundingMode.HALF_UP);
        setValues(plugin, row, "amount", amount, "tax", tax);
        updateField(plugin, row, skipKey);
        countHeadAmount(plugin);
    }

    /** 由价税合计和税率拆出金额、税额 */
    private static void byTaxAmount(RedConfirmBillAddPlugin plugin, int row, BigDecimal taxAmount, String skipKey) {
        // Splits a tax-inclusive value: -113 at 13% gives amount -100.00 and tax -13.00. The tax
        // absorbs any rounding, so amount plus tax always equals taxAmount.
        BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(rate(plugin.getModel(), row)), 2, RoundingMode.HALF_UP);
        setValues(plugin, row, "amount", amount, "tax", taxAmount.subtract(amount), "taxamount", taxAmount);
        updateField(plugin, row, skipKey);
        countHeadAmount(plugin);
    }

    public static void editNum(RedConfirmBillAddPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (!check(plugin, row, "num", ResManager.loadKDString("数量", "RedConfirmBillAddControl_2", "imc-sim-formplugin"), newValue, oldValue)) {
            return;
        }
        IDataModel model = plugin.getModel();
        BigDecimal num = BigDecimalUtil.transDecimal(newValue);
        BigDecimal price = BigDecimalUtil.transDecimal(model.getValue("unitprice", row));
        // A set unit price wins, and only a zero unit price falls back to the tax-inclusive price.
        // Example: num -2 with unitprice 50 gives amount -100.00.
        if (price.signum() != 0) {
            byAmount(plugin, row, num.multiply(price).setScale(2, RoundingMode.HALF_UP), "unitprice");
        } else {
            BigDecimal taxPrice = BigDecimalUtil.transDecimal(model.getValue("taxunitprice", row));
            byTaxAmount(plugin, row, num.multiply(taxPrice).setScale(2, RoundingMode.HALF_UP), "taxunitprice");
        }
    }

    public static void editAmount(RedConfirmBillAddPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (check(plugin, row, "amount", ResManager.loadKDString("金额", "RedConfirmBillAddControl_3", "imc-sim-formplugin"), newValue, oldValue)) {
            // A null skipKey lets both unit prices be recomputed from the new amount.
            byAmount(plugin, row, BigDecimalUtil.transDecimal(newValue), null);
        }
    }

    public static void editUnitPrice(RedConfirmBillAddPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        // The price must be non-negative because the amount's sign comes from the quantity.
        if (newValue != null && newValue.signum() < 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“单价”应大于等于0。", "RedConfirmBillAddControl_4", "imc-sim-formplugin"), 3000);
            setValues(plugin, row, "unitprice", oldValue);
            return;
        }
        BigDecimal num = BigDecimalUtil.transDecimal(plugin.getModel().getValue("num", row));
        BigDecimal amount = num.multiply(BigDecimalUtil.transDecimal(newValue)).setScale(2, RoundingMode.HALF_UP);
        // The derived amount is checked against the blue limits. On failure, check resets amount
        // to its current value, so only the unit price needs restoring.
        if (!check(plugin, row, "amount", ResManager.loadKDString("金额", "RedConfirmBillAddControl_3", "imc-sim-formplugin"), amount,
                BigDecimalUtil.transDecimal(plugin.getModel().getValue("amount", row)))) {
            setValues(plugin, row, "unitprice", oldValue);
            return;
        }
        byAmount(plugin, row, amount, "unitprice");
    }

    public static void editTaxUnitPrice(RedConfirmBillAddPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (newValue != null && newValue.signum() < 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“含税单价”应大于等于0。", "RedConfirmBillAddControl_5", "imc-sim-formplugin"), 3000);
            setValues(plugin, row, "taxunitprice", oldValue);
            return;
        }
        BigDecimal num = BigDecimalUtil.transDecimal(plugin.getModel().getValue("num", row));
        BigDecimal taxAmount = num.multiply(BigDecimalUtil.transDecimal(newValue)).setScale(2, RoundingMode.HALF_UP);
        // Same as the unit-price path, but the derived tax-inclusive total is checked against the
        // blue taxamount.
        if (!check(plugin, row, "taxamount", ResManager.loadKDString("价税合计", "RedConfirmBillAddControl_6", "imc-sim-formplugin"), taxAmount,
                BigDecimalUtil.transDecimal(plugin.getModel().getValue("taxamount", row)))) {
            setValues(plugin, row, "taxunitprice", oldValue);
            return;
        }
        byTaxAmount(plugin, row, taxAmount, "taxunitprice");
    }

    public static void editTaxAmount(RedConfirmBillAddPlugin plugin, int row, BigDecimal newValue, BigDecimal oldValue) {
        if (check(plugin, row, "taxamount", ResManager.loadKDString("价税合计", "RedConfirmBillAddControl_6", "imc-sim-formplugin"), newValue, oldValue)) {
            // byTaxAmount already writes taxamount, so updateField skips it.
            byTaxAmount(plugin, row, BigDecimalUtil.transDecimal(newValue), "taxamount");
        }
    }

    public static void editTaxRate(RedConfirmBillAddPlugin plugin, int row, String newValue) {
        // Keeps the current amount and recomputes tax, taxamount and prices with the rate read
        // back from the model.
        byAmount(plugin, row, BigDecimalUtil.transDecimal(plugin.getModel().getValue("amount", row)), null);
    }

    /** 选择商品后带出名称、税收分类编码、规格型号、单位、税率，并按新税率重算 */
    public static void editGoodsId(RedConfirmBillAddPlugin plugin, AfterF7SelectEvent event, int row) {
        IDataModel model = plugin.getModel();
        DynamicObject goods = (DynamicObject) model.getValue("goodsid", row);
        // With no goods selected after the F7 pick, the row is left unchanged.
        if (goods == null) {
            return;
        }
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        setValues(plugin, row, "goodsname", goods.getString("name"), "specification", goods.getString("specifications"),
                "unit", goods.getString("unit"));
        if (taxCode != null) {
            // The tax classification code and taxratecodeid are filled only when the goods has a
            // taxcode.
            setValues(plugin, row, "goodscode", taxCode.getString("mergecode"), "taxratecodeid", taxCode);
        }
        if (StringUtils.isNotBlank(goods.getString("taxrate"))) {
            // The rate is written before editTaxRate so that rate() reads the new value.
            setValues(plugin, row, "taxrate", goods.getString("taxrate"));
            editTaxRate(plugin, row, goods.getString("taxrate"));
        }
    }
}
