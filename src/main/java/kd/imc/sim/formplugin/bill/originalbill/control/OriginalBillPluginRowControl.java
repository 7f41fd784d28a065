/*
 * Edits the rows of the sim_original_bill_item entry on the bill form. It can add a normal row,
 * insert a discount row under a selected row, copy selected rows, or append a batch of rows
 * supplied by a caller. Every method that changes rows works on the model's live entry collection,
 * then calls resequence so seq runs 1..n, and then updateView so the grid shows the changed
 * collection. Rows are filled through copyFields, which leaves out identity, sequence, link and
 * sub-entry data. Row type "2" marks a normal row and "1" a discount row, and a discount row is
 * always placed directly after the row it discounts.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * 原始单据明细行：增行、折扣行、复制行、整体写回
 */
public class OriginalBillPluginRowControl {

    private static final String ITEM = "sim_original_bill_item";
    /** 复制行时不复制的字段 */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("id", "seq", "sim_original_bill_item_lk", "subentryentity"));

    /**
     * 新增一行普通明细（行性质 2），税率默认单据税率；只允许一行明细的特殊票种不允许再增行
     *
     * @param rowCount 当前行数（新行的位置）
     */
    public static void addRow(IFormView view, Integer rowCount) {
        IDataModel model = view.getModel();
        int size = model.getEntryEntity(ITEM).size();
        // Special business types limited to one row refuse a second row; size counts the existing
        // rows, so the first row is always allowed.
        if (InvoiceSpecialType.allEleSpecialOneRow(String.valueOf(model.getValue("specialtype"))) && size >= 1) {
            view.showTipNotification(ResManager.loadKDString("当前特定业务只允许一行明细。", "OriginalBillPluginRowControl_0", "imc-sim-formplugin"));
            return;
        }
        int row = model.createNewEntryRow(ITEM);
        model.setValue("rowtype", "2", row);
        Object billTaxRate = model.getValue("billtaxrate");
        // The bill tax rate is copied only when it is set; a null or empty value leaves the new
        // row's own default rate.
        if (billTaxRate != null && !String.valueOf(billTaxRate).isEmpty()) {
            model.setValue("taxrate", billTaxRate, row);
        }
    }

    /**
     * 在选中的普通行后插入折扣行（行性质 1），商品信息和税率同被折扣行，金额由用户填写
     */
    public static void addDiscountRow(AbstractFormPlugin plugin, IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(ITEM)).getSelectRows();
        if (rows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行商品明细添加折扣行。", "OriginalBillPluginRowControl_1", "imc-sim-formplugin"));
            return;
        }
        int row = rows[0];
        DynamicObjectCollection items = view.getModel().getEntryEntity(ITEM);
        DynamicObject main = items.get(row);
        // The selected row already has a discount when the row right after it has rowtype "1"; row
        // + 1 is read only when such a row exists.
        boolean hasDiscount = row + 1 < items.size() && "1".equals(items.get(row + 1).getString("rowtype"));
        if ("1".equals(main.getString("rowtype")) || hasDiscount) {
            view.showTipNotification(ResManager.loadKDString("折扣行或已有折扣行的明细不能再添加折扣行。", "OriginalBillPluginRowControl_2", "imc-sim-formplugin"));
            return;
        }
        // addNew appends at the end, so the new row is removed and re-inserted at row + 1 to sit
        // directly under the discounted row; e.g. selecting index 2 of 5 rows puts the discount at
        // index 3 and pushes old rows 3 and 4 down one place.
        DynamicObject discount = items.addNew();
        items.remove(discount);
        items.add(row + 1, discount);
        // The copied fields include the tax classification and preferential policy, so the
        // discount row is taxed like the row it discounts.
        for (String field : new String[]{"goodsname", "goodscode", "spbm", "taxratecodeid", "taxrate", "policylogo", "policycontants"}) {
            discount.set(field, main.get(field));
        }
        discount.set("rowtype", "1");
        main.set("rowtype", "2");
        // Renumbering after the insert makes seq run 1..n again, 1..6 in the example above.
        resequence(items);
        view.updateView(ITEM);
    }

    /**
     * 复制选中的明细到末尾
     */
    public static void copyRow(AbstractFormPlugin plugin, IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(ITEM)).getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要复制的明细。", "OriginalBillPluginRowControl_3", "imc-sim-formplugin"));
            return;
        }
        DynamicObjectCollection items = view.getModel().getEntryEntity(ITEM);
        // Copies are appended at the end, so the selected indexes of the original rows stay valid
        // while the loop adds rows.
        for (int row : rows) {
            DynamicObject source = items.get(row);
            DynamicObject copy = items.addNew();
            copyFields(source, copy);
        }
        resequence(items);
        view.updateView(ITEM);
    }

    /**
     * 把一组明细写回界面（追加到明细分录），不触发逐字段联动计算，最后重算表头
     */
    public static void warpRow(DynamicObjectCollection rows, AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        // Per-field change handling is switched off while rows are appended, and the finally block
        // switches it back on even when a copy fails; because no linkage ran, the header totals
        // are recalculated once at the end.
        OriginalBillHelper.noReact(view);
        try {
            DynamicObjectCollection items = model.getEntryEntity(ITEM);
            for (DynamicObject source : rows) {
                copyFields(source, items.addNew());
            }
            resequence(items);
        } finally {
            OriginalBillHelper.react(view);
        }
        view.updateView(ITEM);
        OriginalBillPluginControl.countHeadAmount(model);
    }

    /**
     * Field names come from the source's map form, but each value is read from the source itself;
     * keys in SKIP and any value that is a collection, such as a nested entry, are not copied, so
     * the target keeps its own id, seq and sub-entries.
     */
    private static void copyFields(DynamicObject source, DynamicObject target) {
        Map<String, Object> values = DynamicObjectUtil.dynamicObjectToMap(source);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!SKIP.contains(entry.getKey()) && !(entry.getValue() instanceof java.util.Collection)) {
                target.set(entry.getKey(), source.get(entry.getKey()));
            }
        }
    }

    /**
     * Writes seq as the 1-based position of each row, overwriting whatever seq the rows held
     * before.
     */
    private static void resequence(DynamicObjectCollection items) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).set("seq", i + 1);
        }
    }
}
