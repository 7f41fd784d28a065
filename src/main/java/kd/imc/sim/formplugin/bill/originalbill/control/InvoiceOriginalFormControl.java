/*
 * Static controls for the original-bill edit form. isEditable decides from bill status, confirm
 * state and valid state whether the bill may change, and notEdit and buyerNameEdit act on that
 * decision. The entry helpers enable or lock item fields row by row. updateExrate looks up a rate
 * and hands it to editExchangeRte, which reconverts each row. The two traveler checks validate
 * passenger-transport rows and throw business exceptions.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.enums.TransportTypeEnum;

/**
 * 原始单据编辑界面的可编辑控制、汇率换算、旅客运输（E09）出行人校验
 */
public class InvoiceOriginalFormControl {

    /**
     * Entity key of the item entry whose rows editExchangeRte walks.
     */
    private static final String ITEM = "sim_original_bill_item";
    /** 明细中可由 editable 放开的字段 */
    private static final String[] ITEM_FIELDS = {"goodsname", "goodsid", "goodscode", "taxratecodeid", "specification", "unit", "unitfield",
            "num", "unitprice", "taxunitprice", "amount", "taxamount", "tax", "taxrate", "materielfield", "expenseitem"};
    /** 下推单据不允许修改的表头字段 */
    private static final String[] BOTP_HEAD_FIELDS = {"buyername", "buyertaxno", "billproperties", "hsbz", "orgid", "billno", "billdate"};
    /** 座位等级取下拉值的交通工具：飞机、火车、船舶 */
    private static final Set<String> SEAT_COMBO_TYPES = new HashSet<>(Arrays.asList("1", "2", "7"));

    public static void addTextEditClickListener(AbstractFormPlugin plugin, String[] keys) {
        for (String key : keys) {
            Object control = plugin.getView().getControl(key);
            // Controls that are missing or are not text edits are skipped.
            if (control instanceof TextEdit) {
                ((TextEdit) control).addClickListener(plugin);
            }
        }
    }

    /** 下推（应收）单据：购方、单据性质、含税标志等不能修改 */
    public static void botpNotEdit(AbstractFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.FALSE, BOTP_HEAD_FIELDS);
    }

    /** 可编辑单据：购方名称查询控件显示当前购方并允许输入；否则只读 */
    public static void buyerNameEdit(AbstractFormPlugin plugin) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "enable_title");
        data.put("buyername", plugin.getModel().getValue("buyername"));
        // Read-only is the inverse of isEditable, so the HTML control follows the same rule as the
        // rest of the form.
        data.put("readonly", !isEditable(plugin.getModel()));
        ViewUtil.bindDataToHtml(plugin, data, "epnamequery");
    }

    private static boolean isEditable(IDataModel model) {
        // All three conditions must hold: an editable bill status, confirmstate "0" and validstate
        // not "1"; a null confirmstate becomes "null" and so locks the bill.
        return BillStatusEnum.isEditStatus(model.getValue("billstatus")) && "0".equals(String.valueOf(model.getValue("confirmstate")))
                && !"1".equals(String.valueOf(model.getValue("validstate")));
    }

    /** 已申请、已作废或非暂存/无需审批的单据整单锁定 */
    public static void notEdit(AbstractFormPlugin plugin) {
        if (isEditable(plugin.getModel())) {
            return;
        }
        // Besides disabling every control, the row buttons and save are hidden.
        ViewUtil.setAllViewDisable(plugin.getView(), true, "sim_original_bill");
        plugin.getView().setVisible(Boolean.FALSE, "addrow", "itemdel", "newdiscountrow", "copyrow", "save");
    }

    /** editable 为逗号分隔的可编辑明细字段，其余明细字段锁定 */
    public static void editableInfluence(DynamicObjectCollection items, Object editable, AbstractFormPlugin plugin) {
        Set<String> open = new HashSet<>();
        if (editable != null) {
            // For example, "num, unitprice" enables only num and unitprice in every row; names are
            // trimmed, names outside ITEM_FIELDS have no effect, and a null editable locks them
            // all.
            for (String field : String.valueOf(editable).split(",")) {
                open.add(field.trim());
            }
        }
        for (int i = 0; i < items.size(); i++) {
            for (String field : ITEM_FIELDS) {
                plugin.getView().setEnable(open.contains(field), i, field);
            }
        }
    }

    /** 应收下推的完整单据：税率、税额、商品不可改；折扣行整行锁定 */
    public static void dealItemEnalbeStatus(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // rowtype "1" marks a discount row, which has every listed field locked.
            boolean discount = "1".equals(items.get(i).getString("rowtype"));
            for (String field : ITEM_FIELDS) {
                // On other rows only taxrate, tax, goodsname, goodsid and materielfield are
                // locked.
                boolean locked = discount || "taxrate".equals(field) || "tax".equals(field) || "goodsname".equals(field)
                        || "goodsid".equals(field) || "materielfield".equals(field);
                plugin.getView().setEnable(!locked, i, field);
            }
        }
    }

    /** 有物料的明细允许切换计量单位（数量按换算率折算） */
    public static void enableUnitChange(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // Only rows with a material get the unit field enabled; all others have it locked.
            boolean hasMaterial = items.get(i).get("materielfield") != null;
            plugin.getView().setEnable(hasMaterial, i, "unitfield");
        }
    }

    /** 允许调整税额：开放/锁定每行税额 */
    public static void itemEditAble(DynamicObjectCollection items, Boolean enable, AbstractFormPlugin plugin) {
        for (int i = 0; i < items.size(); i++) {
            // A null enable locks the tax field, the same as false.
            plugin.getView().setEnable(Boolean.TRUE.equals(enable), i, "tax");
        }
    }

    /** 换算率（modelnum_rate）变化：写到本行数量换算比例并重算数量 */
    public static void editModelNumRate(PropertyChangedArgs e, AbstractFormPlugin plugin, int row) {
        // Only the first change in the set is read.
        Object value = e.getChangeSet()[0].getNewValue();
        // The write is wrapped in noReact/react, with react in finally so the view is restored
        // even if setValue throws; the quantity recalculation runs after that.
        OriginalBillHelper.noReact(plugin.getView());
        try {
            plugin.getModel().setValue("modelnumrate", value, row);
        } finally {
            OriginalBillHelper.react(plugin.getView());
        }
        OriginalBillPluginControl.changeModelNumRate(plugin.getView(), value, null, row);
    }

    /** 汇率或换算方式变化：按原币金额重算各行本位币金额 */
    public static void editExchangeRte(AbstractFormPlugin plugin, String quotation, BigDecimal exrate) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection items = model.getEntryEntity(ITEM);
        for (int i = 0; i < items.size(); i++) {
            BigDecimal fromTaxAmount = items.get(i).getBigDecimal("fromtaxamount");
            // Rows with a zero original amount keep their local amount.
            if (fromTaxAmount.signum() == 0) {
                continue;
            }
            OriginalBillHelper.noReact(view);
            try {
                model.setValue("taxamount", OriginalBillPluginControl.toLocal(model, fromTaxAmount), i);
            } finally {
                OriginalBillHelper.react(view);
            }
            // The row is recalculated from taxamount after the converted value is written.
            OriginalBillPluginControl.recalc(view, i, "taxamount");
        }
    }

    /** 按汇率表、原币、本位币、汇率日期取生效的汇率（bd_exrate：exratetable、orgcur、cur、effectdate、excval） */
    public static void updateExrate(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Object table = model.getValue("exratetable"), from = model.getValue("fromcurr"), to = model.getValue("tocurr");
        Object date = model.getValue("exchangedate");
        // Without a rate table or both currencies, nothing is looked up and the rate is left as it
        // is.
        if (table == null || from == null || to == null) {
            return;
        }
        // An empty exchange date is filtered against the current time.
        QFilter filter = new QFilter("exratetable", "=", DynamicObjectUtil.getDynamicObjectLongValue(table))
                .and("orgcur", "=", DynamicObjectUtil.getDynamicObjectLongValue(from))
                .and("cur", "=", DynamicObjectUtil.getDynamicObjectLongValue(to))
                .and("effectdate", "<=", date == null ? new Date() : date);
        // Results are sorted newest first, so row 0 is the latest rate effective on or before the
        // date; with two earlier rates, the later one is used.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray(), "effectdate desc");
        if (rates.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未找到生效的汇率，请手工填写汇率。", "InvoiceOriginalFormControl_0", "imc-sim-formplugin"));
            return;
        }
        // The excval of that newest row becomes the bill rate before the rows are reconverted.
        BigDecimal rate = rates.get(0).getBigDecimal("excval");
        model.setValue("exrate", rate);
        Object quotation = model.getValue("quotation");
        // Rows are reconverted only when a conversion mode is set.
        if (StringUtils.isNotBlank(quotation)) {
            editExchangeRte(plugin, String.valueOf(quotation), rate);
        }
    }

    /**
     * 旅客运输服务（有出行人时）：出行人姓名、证件类型、证件号码、出发地、到达地、交通工具类型必填；明细只能有一行
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection items, DynamicObjectCollection travelers) {
        // Bills without travelers skip the check entirely.
        if (travelers == null || travelers.isEmpty()) {
            return;
        }
        // One item row or none passes; two or more throw with the bill number.
        if (items != null && items.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”为旅客运输服务，只能有一行商品明细。", "InvoiceOriginalFormControl_2",
                    "imc-sim-formplugin"), billNo));
        }
        // The first blank field found stops the check with an exception.
        String[] required = {"traveler", "travelercardtype", "travelercardno", "travelerstartplace", "travelerendplace", "travelertransporttype"};
        for (int i = 0; i < travelers.size(); i++) {
            for (String field : required) {
                if (StringUtils.isBlank(travelers.get(i).get(field))) {
                    // Row numbers in the message start at 1, so the first traveler is reported as
                    // row 1.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”第%2$s行出行人信息不完整。", "InvoiceOriginalFormControl_3",
                            "imc-sim-formplugin"), billNo, i + 1));
                }
            }
        }
    }

    /**
     * 交通工具类型须有效；飞机、火车、船舶的座位等级取下拉值，其他交通工具取手工填写的座位等级
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection travelers) {
        if (travelers == null) {
            return;
        }
        for (DynamicObject traveler : travelers) {
            String type = traveler.getString("travelertransporttype");
            // A null or unknown code matches no TransportTypeEnum entry and throws with the
            // offending value.
            boolean known = Arrays.stream(TransportTypeEnum.values()).anyMatch(t -> t.getCode().equals(type));
            if (!known) {
                throw new KDBizException(String.format(ResManager.loadKDString("交通工具类型“%s”不正确。", "InvoiceOriginalFormControl_4",
                        "imc-sim-formplugin"), type));
            }
            if (SEAT_COMBO_TYPES.contains(type)) {
                // Combo types drop the free-text class; other types copy the free text into
                // travelerseatclass, so travelerseatclassshow always mirrors whichever source
                // applies.
                traveler.set("travelerseatclassstr", null);
            } else {
                traveler.set("travelerseatclass", traveler.getString("travelerseatclassstr"));
            }
            traveler.set("travelerseatclassshow", traveler.getString("travelerseatclass"));
        }
    }
}
