/*
 * Keeps an original bill's detail rows consistent while the user edits them. Each change handler
 * funnels into recalc, which reads the six linked amount fields of one row, derives the others
 * from the field that changed, writes them back with form reactions switched off through
 * OriginalBillHelper.noReact/react so the writes do not fire the handlers again, and then rebuilds
 * the header in countHeadAmount. Foreign-currency handlers fill the from* fields, convert to local
 * currency with toLocal and then call recalc the same way. The remaining methods manage
 * special-type options and panels, nationality, preferential-policy fields and values brought in
 * by F7 selections.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import static kd.imc.bdm.common.util.BigDecimalUtil.transDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 原始单据编辑界面：明细金额、单价、数量、税率联动计算，表头合计，特殊票种与国籍联动，F7 选择带出
 */
public class OriginalBillPluginControl {

    /**
     * Detail entry key used for every row read, row count and header total in this class.
     */
    private static final String ITEM = "sim_original_bill_item";
    /** 联动计算的明细字段，recalc 中按此顺序取值、写回 */
    private static final String[] ROW_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "taxamount", "tax"};
    /** 特殊票种 -> 特定业务面板 */
    private static final String[][] SPECIAL_PANELS = {{"E04", "freightflex"}, {"E05", "estateflex"}, {"E06", "estateflex"},
            {"E07", "vehichevesselflex"}, {"E09", "travelerflex"}};
    /** 居民身份证 */
    private static final String ID_CARD = "201";

    // ---------------- 金额联动 ----------------

    public static void changeNum(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // Each amount handler passes its own field name as the driver; recalc reads the current
        // row values from the model, not from newValue.
        recalc(view, row, "num");
    }

    public static void changeUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        recalc(view, row, "unitprice");
    }

    public static void changeTaxUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        recalc(view, row, "taxunitprice");
    }

    public static void changeTaxRate(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // A null rate or the literal "change" leaves the row untouched; any other value resplits
        // the row with the new rate.
        if (newValue == null || "change".equals(newValue)) {
            return;
        }
        recalc(view, row, "taxrate");
    }

    public static void changeAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        recalc(view, row, "amount");
    }

    public static void changeTaxAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        recalc(view, row, "taxamount");
    }

    /** 手工调整税额：含税时保持价税合计重算金额，否则保持金额重算价税合计 */
    public static void changeTaxAdjust(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        recalc(view, row, "tax");
    }

    /**
     * 按驱动字段重算一行：num/unitprice/taxunitprice/taxrate/amount/taxamount/tax
     */
    static void recalc(IFormView view, int row, String driver) {
        IDataModel model = view.getModel();
        // hs is true only when hsbz is the string "1"; a null hsbz becomes "null" and counts as
        // false.
        boolean hs = "1".equals(String.valueOf(model.getValue("hsbz")));
        boolean allE = InvoiceUtils.isAllEInvoice(String.valueOf(model.getValue("invoicetype")));
        String rateStr = TaxCalcUtil.rateText(model.getValue("taxrate", row));
        // With no rate text the rate is zero, so price conversions multiply or divide by 1 + 0.
        BigDecimal rate = rateStr == null ? BigDecimal.ZERO : new BigDecimal(rateStr);
        BigDecimal[] v = new BigDecimal[ROW_FIELDS.length];
        for (int i = 0; i < v.length; i++) {
            // v holds the six row values in ROW_FIELDS order; the index constants below name the
            // positions.
            v[i] = transDecimal(model.getValue(ROW_FIELDS[i], row));
        }
        final int num = 0, price = 1, taxPrice = 2, amount = 3, taxAmount = 4, tax = 5;
        // base picks the anchor for the tax split: "amount" derives tax and taxamount from amount,
        // "taxamount" derives tax and amount from taxamount, and "none" keeps what the switch
        // already set.
        String base;
        switch (driver) {
            case "num":
                // With hsbz "1" and a tax-inclusive price, taxamount = num × taxunitprice at 2
                // places, e.g. 3 × 11.30 = 33.90; otherwise amount = num × unitprice; with neither
                // price only the tax split is redone from the existing total.
                if (hs && v[taxPrice].signum() != 0) {
                    v[taxAmount] = v[num].multiply(v[taxPrice]).setScale(2, RoundingMode.HALF_UP);
                    base = "taxamount";
                } else if (v[price].signum() != 0) {
                    v[amount] = v[num].multiply(v[price]).setScale(2, RoundingMode.HALF_UP);
                    base = "amount";
                } else {
                    base = hs ? "taxamount" : "amount";
                }
                break;
            case "unitprice":
                // The unit price drives the tax-inclusive price as price × (1 + rate), e.g. 100 ×
                // 1.13 = 113, passed through PriceHelper.getValue for the invoice kind; the amount
                // changes only when a quantity exists.
                v[taxPrice] = PriceHelper.getValue(v[price].multiply(BigDecimal.ONE.add(rate)), allE);
                if (v[num].signum() != 0) {
                    v[amount] = v[num].multiply(v[price]).setScale(2, RoundingMode.HALF_UP);
                }
                base = "amount";
                break;
            case "taxunitprice":
                // The reverse conversion divides at 20 places before PriceHelper formats it, e.g.
                // 113 / 1.13 = 100.
                v[price] = PriceHelper.getValue(v[taxPrice].divide(BigDecimal.ONE.add(rate), 20, RoundingMode.HALF_UP), allE);
                if (v[num].signum() != 0) {
                    v[taxAmount] = v[num].multiply(v[taxPrice]).setScale(2, RoundingMode.HALF_UP);
                }
                base = "taxamount";
                break;
            case "tax":
                // A typed tax keeps one total and moves the other: with hsbz "1", taxamount 113
                // and tax 13.5 give amount 99.5; otherwise amount 100 and tax 13.5 give taxamount
                // 113.5. Base "none" keeps the split below from replacing the typed tax.
                if (hs) {
                    v[amount] = v[taxAmount].subtract(v[tax]);
                } else {
                    v[taxAmount] = v[amount].add(v[tax]);
                }
                base = "none";
                break;
            case "taxamount":
                base = "taxamount";
                break;
            case "amount":
                base = "amount";
                break;
            // The taxrate driver ends up here: the row is resplit from taxamount when hsbz is "1",
            // otherwise from amount.
            default:
                base = hs ? "taxamount" : "amount";
        }
        // calTax's last flag says whether the base already includes tax; the other total is then
        // base plus or minus tax, so amount + tax = taxamount after every split.
        if ("amount".equals(base)) {
            v[tax] = TaxCalcUtil.calTax(v[amount], null, rateStr, false);
            v[taxAmount] = v[amount].add(v[tax]);
        } else if ("taxamount".equals(base)) {
            v[tax] = TaxCalcUtil.calTax(v[taxAmount], null, rateStr, true);
            v[amount] = v[taxAmount].subtract(v[tax]);
        }
        // 单价/数量
        if (v[num].signum() != 0) {
            if (!"unitprice".equals(driver) && !"taxunitprice".equals(driver)) {
                v[price] = PriceHelper.calcPriceOrNum(v[amount], v[num], allE);
                v[taxPrice] = PriceHelper.calcPriceOrNum(v[taxAmount], v[num], allE);
            }
        } else if (v[price].signum() != 0 && v[amount].signum() != 0) {
            v[num] = PriceHelper.calcPriceOrNum(v[amount], v[price], allE);
        }
        // All six fields are written with reactions off so these setValue calls do not re-enter
        // the handlers; react runs in finally so a failed write cannot leave reactions off.
        OriginalBillHelper.noReact(view);
        try {
            for (int i = 0; i < ROW_FIELDS.length; i++) {
                model.setValue(ROW_FIELDS[i], v[i], row);
            }
        } finally {
            OriginalBillHelper.react(view);
        }
        // The header is rebuilt after every row recalculation.
        countHeadAmount(model);
    }

    /**
     * 表头合计：金额、税额、价税合计（赠品行不参与），外币单据同时合计原币金额
     */
    public static void countHeadAmount(IDataModel model) {
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO, fromAmount = BigDecimal.ZERO, fromTax = BigDecimal.ZERO;
        for (DynamicObject item : model.getEntryEntity(ITEM)) {
            // Gift rows are left out of all four sums.
            if (item.getBoolean("gift")) {
                continue;
            }
            // For example, rows with 100/13 and 50/6.5 give invoiceamount 150, totaltax 19.5 and
            // totalamount 169.5.
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
            fromAmount = fromAmount.add(item.getBigDecimal("fromamount"));
            fromTax = fromTax.add(item.getBigDecimal("fromtax"));
        }
        model.setValue("invoiceamount", amount);
        model.setValue("totaltax", tax);
        model.setValue("totalamount", amount.add(tax));
        // Foreign totals are written only when fromcurr is set; otherwise the foreign sums are
        // computed and dropped.
        if (model.getValue("fromcurr") != null) {
            model.setValue("foreigninvoiceamount", fromAmount);
            model.setValue("foreigntax", fromTax);
            model.setValue("foreigntotalamount", fromAmount.add(fromTax));
        }
    }

    /**
     * 下推单据主行数量变化：按新数量重算主行，并按原折扣比例重算紧随其后的折扣行
     */
    public static void alterInfoAllDiscountRowByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag, int row) {
        IDataModel model = view.getModel();
        boolean hs = "1".equals(String.valueOf(taxFlag));
        // The tax-inclusive total is the scaled measure when taxFlag is "1", otherwise the amount.
        String measure = hs ? "taxamount" : "amount";
        BigDecimal oldMain = transDecimal(model.getValue(measure, row));
        // A discount row exists only when the next row exists and its rowtype is "1"; the old main
        // and discount totals are captured before the quantity changes because the ratio needs
        // them.
        boolean hasDiscount = row + 1 < model.getEntryEntity(ITEM).size() && "1".equals(model.getValue("rowtype", row + 1));
        BigDecimal oldDiscount = hasDiscount ? transDecimal(model.getValue(measure, row + 1)) : BigDecimal.ZERO;
        OriginalBillHelper.noReact(view);
        try {
            // The quantity is written with reactions off so changeNum is not triggered; recalc is
            // called explicitly right after.
            model.setValue("num", num, row);
        } finally {
            OriginalBillHelper.react(view);
        }
        recalc(view, row, "num");
        // A zero old main total skips the discount update, which also avoids dividing by zero.
        if (hasDiscount && oldMain.signum() != 0) {
            BigDecimal newMain = transDecimal(model.getValue(measure, row));
            // The discount keeps its ratio to the main row: old main 100, old discount -10, new
            // main 150 gives -10 × 150 / 100 = -15.00.
            BigDecimal discount = oldDiscount.multiply(newMain).divide(oldMain, 2, RoundingMode.HALF_UP);
            OriginalBillHelper.noReact(view);
            try {
                // The discount row takes the main row's rate as plain text (0.130 becomes "0.13")
                // before its total is set, so its recalc uses the new rate.
                model.setValue("taxrate", taxRate.stripTrailingZeros().toPlainString(), row + 1);
                model.setValue(measure, discount, row + 1);
            } finally {
                OriginalBillHelper.react(view);
            }
            recalc(view, row + 1, measure);
        }
    }

    /** 还原某行字段值（不触发联动计算），cacheKey 作为还原中的标记 */
    public static void setRowValueWithCache(AbstractFormPlugin plugin, IFormView view, Object oldValue, int row, String cacheKey, String field) {
        // The cacheKey marker is set before the write and removed in finally, so other code
        // reading the page cache can tell a restore is under way; reactions are off for the write
        // itself.
        plugin.getPageCache().put(cacheKey, "1");
        OriginalBillHelper.noReact(view);
        try {
            view.getModel().setValue(field, oldValue, row);
        } finally {
            OriginalBillHelper.react(view);
            plugin.getPageCache().remove(cacheKey);
        }
    }

    // ---------------- 外币、赠品、数量换算 ----------------

    /** 原币金额 -> 原币税额、原币价税合计，按汇率换算本位币金额后重算 */
    public static void changeFromAmount(IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal fromAmount = transDecimal(newValue);
        // The foreign tax is split off the foreign amount as a tax-exclusive base, and the local
        // amount is the toLocal conversion of that amount.
        BigDecimal fromTax = TaxCalcUtil.calTax(fromAmount, null, TaxCalcUtil.rateText(model.getValue("taxrate", row)), false);
        setFrom(view, row, fromAmount, fromTax);
        model.setValue("amount", toLocal(model, fromAmount), row);
        recalc(view, row, "amount");
    }

    /** 原币价税合计 -> 原币金额、税额，按汇率换算本位币价税合计后重算 */
    public static void changeFromTaxAmount(IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal fromTaxAmount = transDecimal(newValue);
        // Here the tax is extracted from the tax-inclusive foreign total, and the foreign amount
        // is that total minus the tax.
        BigDecimal fromTax = TaxCalcUtil.calTax(fromTaxAmount, null, TaxCalcUtil.rateText(model.getValue("taxrate", row)), true);
        setFrom(view, row, fromTaxAmount.subtract(fromTax), fromTax);
        model.setValue("taxamount", toLocal(model, fromTaxAmount), row);
        recalc(view, row, "taxamount");
    }

    /**
     * The three from* fields are written together with reactions off, with fromtaxamount always
     * fromamount + fromtax.
     */
    private static void setFrom(IFormView view, int row, BigDecimal fromAmount, BigDecimal fromTax) {
        OriginalBillHelper.noReact(view);
        try {
            view.getModel().setValue("fromamount", fromAmount, row);
            view.getModel().setValue("fromtax", fromTax, row);
            view.getModel().setValue("fromtaxamount", fromAmount.add(fromTax), row);
        } finally {
            OriginalBillHelper.react(view);
        }
    }

    /** 直接标价（quotation 为 "1" 以外）原币 × 汇率，间接标价原币 ÷ 汇率 */
    static BigDecimal toLocal(IDataModel model, BigDecimal from) {
        BigDecimal rate = transDecimal(model.getValue("exrate"));
        // A zero or missing exrate returns the foreign value unchanged.
        if (rate.signum() == 0) {
            return from;
        }
        // quotation "1" divides and any other value multiplies, both at 2 places: 100 at rate 7.1
        // gives 14.08 or 710.00.
        return "1".equals(String.valueOf(model.getValue("quotation"))) ? from.divide(rate, 2, RoundingMode.HALF_UP)
                : from.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /** 赠品标记变化：赠品不参与表头合计，返回是否需要重算表头 */
    public static boolean changeFromGift(IFormView view, Object newValue, Object oldValue, int row) {
        // Both values are reduced to booleans, so null and false count as equal and only a real
        // flip rebuilds the header.
        if (Objects.equals(Boolean.TRUE.equals(newValue), Boolean.TRUE.equals(oldValue))) {
            return false;
        }
        countHeadAmount(view.getModel());
        return true;
    }

    /** 数量换算比例：数量 = 原始数量 × 比例，保持金额重算单价 */
    public static void changeModelNumRate(IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal rate = transDecimal(newValue);
        BigDecimal oriNum = transDecimal(model.getValue("orinum", row));
        // A non-positive rate or a zero orinum does nothing.
        if (rate.signum() <= 0 || oriNum.signum() == 0) {
            return;
        }
        OriginalBillHelper.noReact(view);
        try {
            // The quantity is orinum × rate at 8 places, e.g. 10 × 0.5 = 5.00000000; recalc then
            // keeps the total (taxamount when hsbz is "1") and rederives both unit prices.
            model.setValue("num", oriNum.multiply(rate).setScale(8, RoundingMode.HALF_UP), row);
        } finally {
            OriginalBillHelper.react(view);
        }
        recalc(view, row, "1".equals(String.valueOf(model.getValue("hsbz"))) ? "taxamount" : "amount");
    }

    // ---------------- 优惠政策 ----------------

    /** 不享受优惠政策时清空优惠政策内容 */
    public static void changeYHZC(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // Any policylogo other than "1" clears the policy content on that row.
        if (!"1".equals(String.valueOf(newValue))) {
            view.getModel().setValue("policycontants", "", row);
        }
    }

    /** 填写优惠政策内容即享受优惠政策；免税、不征税时税率为 0 */
    public static void changeYHZCNR(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        String content = newValue == null ? "" : String.valueOf(newValue).trim();
        // Blank content sets policylogo to "0" and any text sets "1"; exactly one of the two
        // exemption texts also forces the rate to "0" and resplits the row.
        view.getModel().setValue("policylogo", content.isEmpty() ? "0" : "1", row);
        if ("免税".equals(content) || "不征税".equals(content)) {
            view.getModel().setValue("taxrate", "0", row);
            recalc(view, row, "taxrate");
        }
    }

    // ---------------- 特殊票种、国籍 ----------------

    /** 按发票种类设置可选的特殊票种：数电票为特定业务，税控票为金税特殊票种；当前值不可选时重置为不涉及 */
    public static void initInvoiceSpecialType(AbstractFormPlugin plugin, String invoiceType) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        List<ComboItem> items = new ArrayList<>(24);
        List<String> codes = new ArrayList<>(24);
        for (InvoiceSpecialType.InvoiceSpecialTypeEnum type : InvoiceSpecialType.InvoiceSpecialTypeEnum.values()) {
            String code = type.getCode();
            // "00" is always offered; the other codes are filtered by the invoice kind. The
            // capacity 24 is only an initial list size.
            if ("00".equals(code) || (allE ? InvoiceSpecialType.allEleSpecialType(code) : InvoiceSpecialType.isGoldSpecialType(code))) {
                items.add(new ComboItem(new LocaleString(type.getDescription()), code));
                codes.add(code);
            }
        }
        Object control = plugin.getView().getControl("specialtype");
        // The options are applied only when the control is a ComboEdit.
        if (control instanceof ComboEdit) {
            ((ComboEdit) control).setComboItems(items);
        }
        Object current = plugin.getModel().getValue("specialtype");
        // A null current value, or one not among the offered codes, is reset to "00".
        if (current == null || !codes.contains(String.valueOf(current))) {
            plugin.getModel().setValue("specialtype", "00");
        }
    }

    /** 显示当前特殊票种对应的特定业务面板；只允许一行明细的票种隐藏增行 */
    public static void changeSpecialType(AbstractFormPlugin plugin) {
        String specialType = String.valueOf(plugin.getModel().getValue("specialtype"));
        showSpecialPanels(plugin.getView(), specialType);
        boolean oneRow = InvoiceSpecialType.allEleSpecialOneRow(specialType);
        // The add-row buttons are hidden only for a one-row special type with at least one detail
        // row, and the page-cache marker records that this rule hid them.
        if (oneRow && plugin.getModel().getEntryEntity(ITEM).size() >= 1) {
            plugin.getView().setVisible(Boolean.FALSE, "addrow", "copyrow", "newdiscountrow");
            plugin.getPageCache().put("oneRowHideItemBtn", "1");
        } else if (plugin.getPageCache().get("oneRowHideItemBtn") != null) {
            // 只还原本规则隐藏的增行按钮
            plugin.getPageCache().remove("oneRowHideItemBtn");
            // Restoring happens only when the marker exists, so buttons hidden by other logic stay
            // hidden.
            plugin.getView().setVisible(Boolean.TRUE, "addrow", "copyrow", "newdiscountrow");
        }
    }

    /** 只显示特殊票种对应的特定业务面板 */
    static void showSpecialPanels(IFormView view, String specialType) {
        // All panels are hidden first and the matching one shown after, so E05 and E06, which
        // share estateflex, still end with it visible.
        for (String[] panel : SPECIAL_PANELS) {
            view.setVisible(Boolean.FALSE, panel[1]);
        }
        for (String[] panel : SPECIAL_PANELS) {
            if (panel[0].equals(specialType)) {
                view.setVisible(Boolean.TRUE, panel[1]);
            }
        }
    }

    /** 自然人购方：证件类型为居民身份证时国籍为中国；非自然人清空证件类型和国籍 */
    public static void updateNation(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // A buyerproperty other than "1" clears both cardtype and nation.
        if (!"1".equals(String.valueOf(model.getValue("buyerproperty")))) {
            model.setValue("cardtype", null);
            model.setValue("nation", null);
            return;
        }
        // Only the ID_CARD type sets the nation, using the bd_country record numbered CN; other
        // card types, or no such record, leave nation as it is.
        if (ID_CARD.equals(String.valueOf(model.getValue("cardtype")))) {
            DynamicObject china = QueryServiceHelper.queryOne("bd_country", "id", new QFilter("number", "=", "CN").toArray());
            if (china != null) {
                model.setValue("nation", china.get("id"));
            }
        }
    }

    // ---------------- F7 选择带出 ----------------

    /** 税收分类编码：带出合并编码、简称 */
    public static void afterF7TaxCode(int row, IFormView view) {
        DynamicObject taxCode = (DynamicObject) view.getModel().getValue("taxratecodeid", row);
        // An empty selection returns early and keeps the row's previous goods code and short name.
        if (taxCode == null) {
            return;
        }
        view.getModel().setValue("goodscode", taxCode.getString("mergecode"), row);
        view.getModel().setValue("goodssimplename", taxCode.getString("simplename"), row);
    }

    /** 物料：带出名称、规格型号、计量单位、税收分类编码 */
    public static void afterF7Materiel(int row, IFormView view) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", row);
        if (material == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue("goodsname", material.getString("name"), row);
        model.setValue("specification", material.getString("modelnum"), row);
        // Unit and tax code are copied only when the material has them, so otherwise the row keeps
        // its existing unit or goodscode.
        DynamicObject unit = material.getDynamicObject("baseunit");
        if (unit != null) {
            model.setValue("unit", unit.getString("name"), row);
        }
        DynamicObject taxCode = material.getDynamicObject("taxcode");
        if (taxCode != null) {
            model.setValue("goodscode", taxCode.getString("mergecode"), row);
        }
    }

    /** 费用项目：带出名称 */
    public static void afterF7ExpenseItem(int row, IFormView view) {
        DynamicObject expense = (DynamicObject) view.getModel().getValue("expenseitem", row);
        if (expense != null) {
            view.getModel().setValue("goodsname", expense.getString("name"), row);
        }
    }

    /** 计量单位：带出单位名称 */
    public static void afterF7UnitSelect(int row, IFormView view) {
        DynamicObject unit = (DynamicObject) view.getModel().getValue("unitfield", row);
        if (unit != null) {
            view.getModel().setValue("unit", unit.getString("name"), row);
        }
    }
}
