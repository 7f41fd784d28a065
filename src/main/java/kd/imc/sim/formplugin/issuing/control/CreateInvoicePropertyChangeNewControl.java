/*
 * Handles value changes on the single-invoice page. The six amount fields of a detail row are kept
 * consistent by recalc: it reads all six values, recomputes them from the field the user changed,
 * and writes them back inside setNoReact so those writes do not start further change handling.
 * Header changes (invoice type, taxed type, issue type, special type) reset the dependent panels.
 * They then either recalculate every row or open a confirmation dialog, leaving the old and new
 * values in the page cache for the named callback. Edits to the deduction detail are checked
 * against their limits: on failure the old value is restored, otherwise the header deduction total
 * is updated.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 单张开票页面值改变：明细金额联动（数量、单价、金额、税额、税率），商品、优惠政策、发票种类、
 * 征收方式、开票类型、特定业务、差额扣除明细
 */
public class CreateInvoicePropertyChangeNewControl {

    /**
     * Order must match the index constants below, because recalc's value array is indexed by them.
     */
    private static final String[] ROW_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "taxamount", "tax"};
    /**
     * Positions in ROW_FIELDS and in recalc's value array; reordering either one means updating
     * both.
     */
    private static final int NUM = 0, PRICE = 1, TAX_PRICE = 2, AMOUNT = 3, TAX_AMOUNT = 4, TAX = 5;

    private CreateInvoicePropertyChangeNewControl() {
    }

    /**
     * The modify* entry points ignore oldValue and newValue and reread the row from the model; the
     * field name they pass only selects which recalc branch drives the calculation.
     */
    public static void modifyNum(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "num");
    }

    public static void modifyUnitPrice(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "unitprice");
    }

    public static void modifyTaxUnitPrice(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "taxunitprice");
    }

    public static void modifyAmount(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "amount");
    }

    public static void modifyTaxAmount(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "taxamount");
    }

    public static void modifyTax(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        recalc(plugin.getView(), row, "tax");
    }

    public static void modifyTaxRate(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        // "taxrate" matches no case in recalc's switch, so it takes the default branch: tax is
        // recomputed from the existing amount at the new rate.
        recalc(plugin.getView(), row, "taxrate");
        // 折扣行税率与被折扣行一致
        IDataModel model = plugin.getModel();
        // The bound check stops at the last row; only a following row with rowtype "1" is updated,
        // and its rate is written without reacting and then recalculated explicitly.
        if (row + 1 < model.getEntryEntity("items").size() && "1".equals(model.getValue("rowtype", row + 1))) {
            setNoReact(plugin.getView(), () -> model.setValue("taxrate", newValue, row + 1));
            recalc(plugin.getView(), row + 1, "taxrate");
        }
    }

    /**
     * 按驱动字段重算一行：数量×单价=金额，金额按税率（差额征税扣除扣除额）算税额，价税合计=金额+税额
     */
    static void recalc(IFormView view, int row, String driver) {
        IDataModel model = view.getModel();
        // Passed to every PriceHelper call, so the precision of prices and quantities depends on
        // the header invoice type.
        boolean allE = InvoiceUtils.isAllEInvoice((String) model.getValue("invoicetype"));
        String rate = TaxCalcUtil.rateText(model.getValue("taxrate", row));
        // A rate that rateText cannot give is treated as zero, so the tax-inclusive price then
        // equals the price.
        BigDecimal rateValue = rate == null ? BigDecimal.ZERO : new BigDecimal(rate);
        // The header deduction is only passed to calTax for the taxed types that isCEZS accepts;
        // for every other type calTax receives null.
        BigDecimal deduction = isCEZS((String) model.getValue("taxedtype")) ? BigDecimalUtil.transDecimal(model.getValue("deduction")) : null;
        BigDecimal[] v = new BigDecimal[ROW_FIELDS.length];
        for (int i = 0; i < v.length; i++) {
            // Snapshot of the row's six values; all later arithmetic works on this array and
            // nothing is written until the final block.
            v[i] = BigDecimalUtil.transDecimal(model.getValue(ROW_FIELDS[i], row));
        }
        String base;
        // Each branch sets base to "amount" or "taxamount", naming the total from which tax is
        // derived; "none" skips tax derivation altogether.
        switch (driver) {
            case "num":
                // The price is preferred over the tax-inclusive price. Example: num 3 × price
                // 1.005 = 3.015, which rounds HALF_UP to 3.02. If both prices are zero, the stored
                // amount is kept and used as the base.
                if (v[PRICE].signum() != 0) {
                    v[AMOUNT] = v[NUM].multiply(v[PRICE]).setScale(2, RoundingMode.HALF_UP);
                    base = "amount";
                } else if (v[TAX_PRICE].signum() != 0) {
                    v[TAX_AMOUNT] = v[NUM].multiply(v[TAX_PRICE]).setScale(2, RoundingMode.HALF_UP);
                    base = "taxamount";
                } else {
                    base = "amount";
                }
                break;
            case "unitprice":
                // Example: price 10 at rate 0.13 gives 11.3 before PriceHelper.getValue applies
                // its rule; the amount changes only when a quantity is present, otherwise the
                // quantity may be derived below.
                v[TAX_PRICE] = PriceHelper.getValue(v[PRICE].multiply(BigDecimal.ONE.add(rateValue)), allE);
                if (v[NUM].signum() != 0) {
                    v[AMOUNT] = v[NUM].multiply(v[PRICE]).setScale(2, RoundingMode.HALF_UP);
                }
                base = "amount";
                break;
            case "taxunitprice":
                // Mirror of the price branch. Example: 113 / 1.13 = 100, divided at scale 20
                // before PriceHelper formats it; the tax-inclusive total follows only when a
                // quantity is present.
                v[PRICE] = PriceHelper.getValue(v[TAX_PRICE].divide(BigDecimal.ONE.add(rateValue), 20, RoundingMode.HALF_UP), allE);
                if (v[NUM].signum() != 0) {
                    v[TAX_AMOUNT] = v[NUM].multiply(v[TAX_PRICE]).setScale(2, RoundingMode.HALF_UP);
                }
                base = "taxamount";
                break;
            case "taxamount":
                // The user edited the tax-inclusive total directly, so tax is extracted from it
                // and the amount becomes the remainder.
                base = "taxamount";
                break;
            case "tax":
                // The typed tax is kept as is and only the total follows; base "none" prevents
                // calTax from overwriting the user's tax.
                v[TAX_AMOUNT] = v[AMOUNT].add(v[TAX]);
                base = "none";
                break;
            default:
                base = "amount";
        }
        if ("amount".equals(base)) {
            // calTax is called with false when starting from the amount and with true when
            // starting from the tax-inclusive total; in both cases the other total is derived so
            // that amount + tax = tax-inclusive total holds.
            v[TAX] = TaxCalcUtil.calTax(v[AMOUNT], deduction, rate, false);
            v[TAX_AMOUNT] = v[AMOUNT].add(v[TAX]);
        } else if ("taxamount".equals(base)) {
            v[TAX] = TaxCalcUtil.calTax(v[TAX_AMOUNT], deduction, rate, true);
            v[AMOUNT] = v[TAX_AMOUNT].subtract(v[TAX]);
        }
        // With a quantity present, both prices are rederived from the totals, except when the user
        // has just typed a price, which is kept as typed. Without a quantity, but with a price and
        // an amount, the quantity becomes amount / price, and the tax-inclusive price is then
        // derived from that quantity.
        if (v[NUM].signum() != 0) {
            if (!"unitprice".equals(driver) && !"taxunitprice".equals(driver)) {
                v[PRICE] = PriceHelper.calcPriceOrNum(v[AMOUNT], v[NUM], allE);
                v[TAX_PRICE] = PriceHelper.calcPriceOrNum(v[TAX_AMOUNT], v[NUM], allE);
            }
        } else if (v[PRICE].signum() != 0 && v[AMOUNT].signum() != 0) {
            v[NUM] = PriceHelper.calcPriceOrNum(v[AMOUNT], v[PRICE], allE);
            v[TAX_PRICE] = PriceHelper.calcPriceOrNum(v[TAX_AMOUNT], v[NUM], allE);
        }
        setNoReact(view, () -> {
            for (int i = 0; i < ROW_FIELDS.length; i++) {
                // A zero quantity or zero price is written as null so the cell shows empty, while
                // zero amounts and tax are written as zero.
                boolean empty = v[i].signum() == 0 && (i == NUM || i == PRICE || i == TAX_PRICE);
                model.setValue(ROW_FIELDS[i], empty ? null : v[i], row);
            }
        });
        // The views are refreshed after the model writes so that the client shows all six
        // recalculated cells.
        for (String field : ROW_FIELDS) {
            view.updateView(field, row);
        }
    }

    /** 写值期间不触发值改变联动 */
    static void setNoReact(IFormView view, Runnable runnable) {
        // own is true only for the outermost caller. Nested calls, such as recalc inside another
        // setNoReact block, leave removal of the flag to that caller, so the flag stays set until
        // the outer write finishes; finally removes it even if the runnable throws.
        boolean own = view.getPageCache().get(CreateInvoicePluginNew.DOES_NOT_CHANGE) == null;
        view.getPageCache().put(CreateInvoicePluginNew.DOES_NOT_CHANGE, CreateInvoicePluginNew.DOES_NOT_CHANGE);
        try {
            runnable.run();
        } finally {
            if (own) {
                view.getPageCache().remove(CreateInvoicePluginNew.DOES_NOT_CHANGE);
            }
        }
    }

    /** 差额征税（含数电差额征税-全额开票、差额开票） */
    public static boolean isCEZS(String taxedType) {
        // True for the plain deduction type and for any value accepted by alleTaxedTypeDeduction.
        return TaxedTypeEnum.deduction.getValue().equals(taxedType) || TaxedTypeEnum.alleTaxedTypeDeduction(taxedType);
    }

    /** 增值税特殊管理（展示字段）变化：写入实际字段，有内容即享受优惠政策 */
    public static void changeZzstsgl(CreateInvoicePluginNew plugin, String newValue, Object oldValue, int row) {
        IDataModel model = plugin.getModel();
        model.setValue("zzstsgl", newValue, row);
        // Any non-blank text marks the preferential policy as "1"; blank marks it as "0". Both the
        // stored field and the display field are written without reacting.
        String premark = StringUtils.isBlank(newValue) ? "0" : "1";
        setNoReact(plugin.getView(), () -> {
            model.setValue("taxpremark", premark, row);
            model.setValue("taxpremarkshow", premark, row);
        });
        // For these two values the rate is forced to "0", and the row is recalculated so that tax
        // and totals match the zero rate.
        if ("免税".equals(newValue) || "不征税".equals(newValue)) {
            model.setValue("taxrate", "0", row);
            recalc(plugin.getView(), row, "taxrate");
        }
    }

    /** 优惠政策标识（展示字段）变化：不享受时清空增值税特殊管理 */
    public static void changeTaxPremark(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        IDataModel model = plugin.getModel();
        model.setValue("taxpremark", newValue, row);
        // String.valueOf turns null into "null", which is not "1", so a null flag also clears the
        // special-management fields.
        if (!"1".equals(String.valueOf(newValue))) {
            setNoReact(plugin.getView(), () -> {
                model.setValue("zzstsgl", "", row);
                model.setValue("zzstsglshow", "", row);
            });
        }
    }

    /**
     * 切换发票种类：记住本次选择，重设数电纸票标记、特定业务、设备账号、征收方式，刷新下一张号码
     */
    public static void changeInvoiceType(String oldValue, String newValue, CreateInvoicePluginNew plugin) {
        // A blank choice is ignored entirely, so the cached latest type and the panels keep their
        // previous state.
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        // Remembers the latest invoice type in the page cache under this key.
        plugin.getView().getPageCache().put("CACHE_KEY_LATEST_INVOICETYPE", newValue);
        CreateInvoiceNewBaseControl.setElePaperLable(plugin);
        CreateInvoiceNewBaseControl.initSpecialType(plugin);
        CreateInvoiceNewBaseControl.initJqbhAccount(plugin);
        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(plugin, newValue);
        // The preview button is shown only for the invoice types that isAllEInvoice accepts.
        plugin.getView().setVisible(InvoiceUtils.isAllEInvoice(newValue), "btnpreview");
        boolean allEOld = InvoiceUtils.isAllEInvoice(oldValue);
        // Rows are recalculated only when the switch crosses between isAllEInvoice types and other
        // types. "amount" takes the default branch, so tax is kept in line with the amount, and
        // prices are rederived under the new rule when a quantity is present.
        if (allEOld != InvoiceUtils.isAllEInvoice(newValue)) {
            // 数电与税控切换时单价长度规则不同，重算明细
            DynamicObjectCollection items = plugin.getModel().getEntryEntity("items");
            for (int i = 0; i < items.size(); i++) {
                recalc(plugin.getView(), i, "amount");
            }
        }
        // Both refreshes run as deferred client callbacks, after this handler's model changes.
        plugin.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
        plugin.getView().addClientCallBack(CreateInvoicePluginNew.UPDATE_INVOICE_TOTAL_AMOUNT, 100);
    }

    /**
     * 切换征收方式：已有明细时确认后清空（回调 taxedtype），否则直接切换差额扣除面板
     */
    public static void changeZsfs(CreateInvoicePluginNew plugin, String newValue, Object oldValue, int row) {
        IFormView view = plugin.getView();
        // A "yes" under has_change_zsfs marks one taxed-type change to be skipped; the marker is
        // consumed here so that only a single change is ignored.
        if ("yes".equals(view.getPageCache().get("has_change_zsfs"))) {
            view.getPageCache().remove("has_change_zsfs");
            return;
        }
        DynamicObjectCollection items = plugin.getModel().getEntryEntity("items");
        // A row counts as content if it has a goods name or a non-zero amount; rows that are
        // completely blank do not trigger the confirmation.
        boolean hasItems = items.stream().anyMatch(i -> StringUtils.isNotBlank(i.getString("goodsname")) || i.getBigDecimal("amount").signum() != 0);
        if (hasItems) {
            // The old and new values are kept for the "taxedtype" confirmation callback; a null
            // old value is stored as "".
            view.getPageCache().put("changeZsfsOldValue", oldValue == null ? "" : String.valueOf(oldValue));
            view.getPageCache().put("changeZsfsNewValue", newValue);
            ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("切换征收方式将清空发票明细，是否继续？",
                    "CreateInvoicePropertyChangeNewControl_0", "imc-sim-formplugin"), "taxedtype");
            return;
        }
        showDeductionPanel(view, newValue);
    }

    /**
     * The deduction field is visible for every type accepted by isCEZS, the deductions entry only
     * for all_e_deduction; leaving these types resets the header deduction to zero.
     */
    private static void showDeductionPanel(IFormView view, String taxedType) {
        boolean cezs = isCEZS(taxedType);
        view.setVisible(cezs, "deduction");
        view.setVisible(TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType), "deductions");
        if (!cezs) {
            view.getModel().setValue("deduction", BigDecimal.ZERO);
        }
    }

    /** 输入商品名称：按组织商品信息带出税收分类编码、规格型号、单位、税率 */
    public static void changeGoodsName(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        // A blank name is ignored and the row keeps its current data.
        if (newValue == null || StringUtils.isBlank(String.valueOf(newValue))) {
            return;
        }
        IDataModel model = plugin.getModel();
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"));
        // The goods record is looked up by exact name within the organisation's goods filter; if
        // nothing matches, the row is left unchanged and no message is shown.
        DynamicObject goods = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "id,taxcode,specifications,unit,taxrate,privilegeflag,privilegetype",
                ImcBaseDataHelper.getGoodsInfoFilter(orgId).and("name", "=", String.valueOf(newValue)).toArray());
        if (goods == null) {
            return;
        }
        // All row fields are filled in by fillGoods from the loaded record.
        CreateInvoiceNewCloseCallBackControl.fillGoods(plugin, goods, row);
    }

    /** 输入税收分类编码：带出简称，税率为空时带出分类税率 */
    public static void changeGoodsCode(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        if (newValue == null || StringUtils.isBlank(String.valueOf(newValue))) {
            // Clearing the code also clears the short name.
            plugin.getModel().setValue("simplegoodsname", null, row);
            return;
        }
        DynamicObject taxCode = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,mergecode,simplename,taxrate",
                new QFilter("mergecode", "=", String.valueOf(newValue)).toArray());
        if (taxCode == null) {
            // row + 1 turns the zero-based index into the row number the user sees.
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行税收分类编码不存在。",
                    "CreateInvoicePropertyChangeNewControl_1", "imc-sim-formplugin"), row + 1));
            return;
        }
        plugin.getModel().setValue("simplegoodsname", taxCode.getString("simplename"), row);
        // The classification rate is applied only when the row has no rate yet, so a rate the user
        // chose is never overwritten; the row is then recalculated.
        if (StringUtils.isBlank((String) plugin.getModel().getValue("taxrate", row)) && StringUtils.isNotBlank(taxCode.getString("taxrate"))) {
            plugin.getModel().setValue("taxrate", taxCode.getString("taxrate"), row);
            recalc(plugin.getView(), row, "taxrate");
        }
    }

    /** 简称变化：同步到明细简称字段 */
    public static void changeSimpleGoodsName(CreateInvoicePluginNew plugin, Object oldValue, Object newValue, int row) {
        setNoReact(plugin.getView(), () -> plugin.getModel().setValue("goodssimplename", newValue, row));
    }

    /**
     * 切换开票类型：有明细时确认（回调 changeIssueTypeCallBack），撤回旧值时不再提示
     */
    public static void changeIssueType(CreateInvoicePluginNew plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        // This marker is set when the issue type is being reverted; it is consumed so that the
        // revert itself causes no prompt.
        if (view.getPageCache().get("changeOriginalIssueType") != null) {
            view.getPageCache().remove("changeOriginalIssueType");
            return;
        }
        if (newValue == null || String.valueOf(newValue).equals(String.valueOf(oldValue))) {
            return;
        }
        boolean hasItems = plugin.getModel().getEntryEntity("items").stream()
                .anyMatch(i -> StringUtils.isNotBlank(i.getString("goodsname")) || i.getBigDecimal("amount").signum() != 0);
        // Switching to a blue invoice with an empty detail needs no confirmation: the issue button
        // is shown, the red panel hidden and the original-invoice data cleared. Any other case is
        // confirmed first.
        if (!hasItems && IssueType.BLUE_INVOICE.getTypeCode().equals(String.valueOf(newValue))) {
            view.setVisible(Boolean.TRUE, "issueinv");
            view.setVisible(Boolean.FALSE, "red");
            clearOriginalInfo(view);
            return;
        }
        // The old and new types are kept in the page cache for the changeIssueTypeCallBack
        // handler.
        view.getPageCache().put("changeIssueTypeCallBackNewIssueType", newValue == null ? "" : String.valueOf(newValue));
        view.getPageCache().put("changeIssueTypeCallBackOldIssueType", oldValue == null ? "" : String.valueOf(oldValue));
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("切换开票类型将清空发票明细，是否继续？",
                "CreateInvoicePropertyChangeNewControl_2", "imc-sim-formplugin"), "changeIssueTypeCallBack");
    }

    /** 切换特定业务：收购发票明细为免税，刷新面板与标题 */
    public static void changeSpecialType(CreateInvoicePluginNew plugin, Object oldValue, Object newValue) {
        CreateInvoiceNewBaseControl.initSpecialType(plugin);
        // For a purchase invoice, every row is updated first and then recalculated with the rate
        // it now has.
        if (TaxUtils.isPurchaseInvoice((String) newValue)) {
            DynamicObjectCollection items = plugin.getModel().getEntryEntity("items");
            for (int i = 0; i < items.size(); i++) {
                CreateInvoicePluginNew.updatePurchaseInvoiceItem(plugin.getView(), i, items.get(i).getString("rowtype"));
                recalc(plugin.getView(), i, "taxrate");
            }
        }
        // The caption and the totals are refreshed whether or not the new type is a purchase
        // invoice.
        setPurchaseInvoiceCaption(plugin, plugin.getView());
        plugin.getView().addClientCallBack(CreateInvoicePluginNew.UPDATE_INVOICE_TOTAL_AMOUNT, 100);
    }

    /** 收购发票购销方位置互换，标题显示为“收购方/销售方” */
    public static void setPurchaseInvoiceCaption(CreateInvoicePluginNew plugin, IFormView view) {
        boolean purchase = TaxUtils.isPurchaseInvoice((String) view.getModel().getValue("specialtype"));
        // The page cache keeps "1" or "0" so that later steps can check the caption state without
        // rereading the special type.
        view.getPageCache().put("purchaseCaption", purchase ? "1" : "0");
        view.setVisible(purchase, "purchaselabel");
        view.setVisible(!purchase, "normallabel");
    }

    /** 不触发联动地更新页面字段 */
    public static void updateViewFiledValue(IFormView view, String key, Object value) {
        if ("taxedtype".equals(key)) {
            // 不联动地还原征收方式：取消切换时记下的“跳过下次征收方式变化”（has_change_zsfs）已无变化可跳过
            view.getPageCache().remove("has_change_zsfs");
        }
        // A header-level write with no row index, performed without reacting and then pushed to
        // the client.
        setNoReact(view, () -> view.getModel().setValue(key, value));
        view.updateView(key);
    }

    /** 清空原发票信息 */
    public static void clearOriginalInfo(IFormView view) {
        // Clears the original-invoice fields; they remain visible only while the current issue
        // type is red.
        for (String key : new String[]{"originalinvoicecode", "originalinvoiceno", "originalissuetime", "originalinvoicetype",
                "infocode", "redreason"}) {
            view.getModel().setValue(key, null);
        }
        boolean red = IssueType.RED_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"));
        view.setVisible(red, CreateInvoiceBaseControl.ORIGINAL_FIELDS);
    }

    /** 差额扣除明细的本次扣除金额合计 */
    public static BigDecimal calaDeductionAmount(IFormView view) {
        // Sums deductionamount over the deductions entry as it is in the model; an empty entry
        // gives zero.
        return view.getModel().getEntryEntity("deductions").stream().map(d -> d.getBigDecimal("deductionamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 本次扣除金额：不能大于凭证金额、发票金额，合计不能大于价税合计，通过后更新表头扣除额 */
    public static void editItemDeductionAmount(CreateInvoicePluginNew plugin, int row, ChangeData changeData) {
        IDataModel model = plugin.getModel();
        BigDecimal deduction = BigDecimalUtil.transDecimal(changeData.getNewValue());
        BigDecimal evidence = BigDecimalUtil.transDecimal(model.getValue("evidenceamount", row));
        BigDecimal ori = BigDecimalUtil.transDecimal(model.getValue("orievidenceamount", row));
        String tip = null;
        // Checks run in order and stop at the first failure, and a zero limit skips its check.
        // Example: evidence 100 with deduction 120 fails the first check; evidence 0 and original
        // 80 with deduction 120 fails the second.
        if (evidence.signum() != 0 && deduction.compareTo(evidence) > 0) {
            tip = ResManager.loadKDString("本次扣除金额不能大于凭证金额。", "CreateInvoicePropertyChangeNewControl_3", "imc-sim-formplugin");
        } else if (ori.signum() != 0 && deduction.compareTo(ori) > 0) {
            tip = ResManager.loadKDString("本次扣除金额不能大于发票金额。", "CreateInvoicePropertyChangeNewControl_4", "imc-sim-formplugin");
        } else {
            BigDecimal total = BigDecimalUtil.transDecimal(model.getValue("totalamount"));
            if (total.signum() != 0 && calaDeductionAmount(plugin.getView()).compareTo(total) > 0) {
                tip = ResManager.loadKDString("总计扣除金额不能大于价税合计。", "CreateInvoicePropertyChangeNewControl_5", "imc-sim-formplugin");
            }
        }
        if (tip != null) {
            plugin.getView().showTipNotification(tip);
            // The rejected value is replaced by the old one without reacting, so the header
            // deduction is not touched.
            setNoReact(plugin.getView(), () -> model.setValue("deductionamount", changeData.getOldValue(), row));
            plugin.getView().updateView("deductionamount", row);
            return;
        }
        // Written outside setNoReact, so this change to the header deduction goes through normal
        // change handling.
        model.setValue("deduction", calaDeductionAmount(plugin.getView()));
    }

    /** 凭证金额：不能大于发票金额，也不能小于本次扣除金额 */
    public static void editEvidenceAmount(CreateInvoicePluginNew plugin, int row, ChangeData changeData) {
        IDataModel model = plugin.getModel();
        BigDecimal evidence = BigDecimalUtil.transDecimal(changeData.getNewValue());
        BigDecimal ori = BigDecimalUtil.transDecimal(model.getValue("orievidenceamount", row));
        BigDecimal deduction = BigDecimalUtil.transDecimal(model.getValue("deductionamount", row));
        String tip = null;
        // The evidence amount must lie between the row's deduction and the original invoice
        // amount; a zero bound is not checked, and on success nothing else changes.
        if (ori.signum() != 0 && evidence.compareTo(ori) > 0) {
            tip = ResManager.loadKDString("凭证金额不能大于发票金额。", "CreateInvoicePropertyChangeNewControl_6", "imc-sim-formplugin");
        } else if (deduction.signum() != 0 && deduction.compareTo(evidence) > 0) {
            tip = ResManager.loadKDString("凭证金额不能小于本次扣除金额。", "CreateInvoicePropertyChangeNewControl_7", "imc-sim-formplugin");
        }
        if (tip != null) {
            plugin.getView().showTipNotification(tip);
            setNoReact(plugin.getView(), () -> model.setValue("evidenceamount", changeData.getOldValue(), row));
            plugin.getView().updateView("evidenceamount", row);
        }
    }

    /** 凭证类型变化：清空该行凭证号码、日期与金额，并重算表头扣除额 */
    public static void editEvidenceType(CreateInvoicePluginNew plugin, ChangeData changeData) {
        // The row comes from changeData, not from a parameter.
        int row = changeData.getRowIndex();
        IDataModel model = plugin.getModel();
        setNoReact(plugin.getView(), () -> {
            for (String key : new String[]{"etaxinvoiceno", "deductioninvoicecode", "deductioninvoiceno", "evidenceno", "invoicedate",
                    "evidenceamount", "deductionedamount", "deductionamount", "deductionremark", "orievidenceamount"}) {
                model.setValue(key, null, row);
            }
        });
        // Because the deduction amount of the row was just cleared, the header deduction is
        // recomputed from the remaining rows.
        model.setValue("deduction", calaDeductionAmount(plugin.getView()));
    }
}
