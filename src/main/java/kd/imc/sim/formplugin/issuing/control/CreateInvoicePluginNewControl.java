/*
 * Edits the invoice item grid while keeping row types consistent: 0 is a normal row, 1 a discount
 * row, and 2 a discounted row. A discount row must sit directly below the row it discounts.
 * addDiscountRow builds such a pair. copyRow appends copies of non-discount rows as normal rows.
 * updateItemsRowType repairs the pairing after deletions. All three edit the entry collection
 * directly and then refresh the grid with updateView.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 单张开票明细行操作：添加折扣行、复制行、整理行性质（0 正常行，1 折扣行，2 被折扣行）
 */
public class CreateInvoicePluginNewControl {

    /**
     * Fields carried over when a row is copied; rowtype is not listed and is forced to normal
     * afterwards.
     */
    private static final String[] COPY_FIELDS = {"goodsname", "goodsid", "goodscode", "spbm", "materialtype", "goodssimplename", "simplegoodsname",
            "specification", "unit", "taxrate", "num", "unitprice", "taxunitprice", "amount", "tax", "taxamount", "taxpremark", "taxpremarkshow",
            "zzstsgl", "zzstsglshow"};

    private CreateInvoicePluginNewControl() {
    }

    static int[] selectedRows(IFormView view) {
        EntryGrid grid = view.getControl("items");
        // A page without the items grid is treated as having no selection.
        return grid == null ? new int[0] : grid.getSelectRows();
    }

    /**
     * 在选中的正常行下插入折扣行：折扣行与被折扣行商品、税率相同，金额待录入（负数）
     */
    public static void addDiscountRow(CreateInvoicePluginNew plugin, IFormView view) {
        int[] rows = selectedRows(view);
        // Exactly one row must be selected; zero or several selections are rejected with a tip.
        if (rows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行明细添加折扣。", "CreateInvoicePluginNewControl_0", "imc-sim-formplugin"));
            return;
        }
        IDataModel model = view.getModel();
        int row = rows[0];
        DynamicObjectCollection items = model.getEntryEntity("items");
        // Only a normal row with a positive amount can be discounted, so a row already discounted
        // (type 2) cannot get a second discount row.
        if (!"0".equals(items.get(row).getString("rowtype")) || items.get(row).getBigDecimal("amount").signum() <= 0) {
            view.showTipNotification(ResManager.loadKDString("只能对金额大于0的正常行添加折扣。", "CreateInvoicePluginNewControl_1", "imc-sim-formplugin"));
            return;
        }
        int newRow = model.createNewEntryRow("items");
        // The new row is created at the end, then moved to directly below the selected row so the
        // discount pair stays adjacent.
        DynamicObject discount = items.remove(newRow);
        items.add(row + 1, discount);
        for (String field : new String[]{"goodsname", "goodsid", "goodscode", "goodssimplename", "simplegoodsname", "taxrate", "taxpremark",
                "taxpremarkshow", "zzstsgl", "zzstsglshow"}) {
            // The discount row copies goods, tax rate and policy fields from the discounted row so
            // both rows describe the same goods.
            discount.set(field, items.get(row).get(field));
        }
        discount.set("rowtype", "1");
        discount.set("amount", BigDecimal.ZERO);
        discount.set("tax", BigDecimal.ZERO);
        discount.set("taxamount", BigDecimal.ZERO);
        // The selected row becomes type 2, pairing it with the type 1 row below it.
        items.get(row).set("rowtype", "2");
        view.updateView("items");
        // Goods, quantity, price, tax rate and tax are locked on the discount row, leaving only
        // the amount fields to edit.
        view.setEnable(false, row + 1, "num", "unitprice", "taxunitprice", "goodsname", "goodscode", "taxrate", "tax");
    }

    /** 复制选中的明细行（折扣行不复制）到末尾 */
    public static void copyRow(CreateInvoicePluginNew plugin, IFormView view) {
        int[] rows = selectedRows(view);
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行记录再进行操作!", "InvoiceOriginalFormPlugin_20", "imc-sim-formplugin"));
            return;
        }
        IDataModel model = view.getModel();
        // Copies are made in ascending row order. New rows are appended at the end, so the indexes
        // of the rows still to be copied do not shift.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int row : sorted) {
            DynamicObject src = model.getEntryEntity("items").get(row);
            if ("1".equals(src.getString("rowtype"))) {
                continue;
            }
            // The row-limit check runs before each copy with the current row count. The first
            // failure stops the loop, keeping the copies made so far, and skips the final grid
            // refresh.
            if (!CreateInvoicePluginNew.beforeAddRowCheck(view, model.getEntryEntity("items").size(), 1)) {
                return;
            }
            int newRow = model.createNewEntryRow("items");
            DynamicObject target = model.getEntryEntity("items").get(newRow);
            for (String field : COPY_FIELDS) {
                target.set(field, src.get(field));
            }
            // A copied discounted row (type 2) becomes a normal row, because its discount row is
            // not copied with it.
            target.set("rowtype", "0");
            view.setEnable(false, newRow, "tax");
        }
        view.updateView("items");
    }

    /** 删除行后整理行性质：折扣行前一行为被折扣行，没有折扣行的被折扣行恢复为正常行 */
    public static void updateItemsRowType(IFormView view) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String rowType = item.getString("rowtype");
            // A discount row at the top, or directly under another discount row, has no row to
            // discount, so it becomes normal.
            if ("1".equals(rowType) && (i == 0 || "1".equals(items.get(i - 1).getString("rowtype")))) {
                item.set("rowtype", "0");
            } else if ("1".equals(rowType)) {
                // A valid discount row marks its preceding row as discounted, even if that row was
                // previously normal.
                items.get(i - 1).set("rowtype", "2");
            } else if ("2".equals(rowType) && (i + 1 >= items.size() || !"1".equals(items.get(i + 1).getString("rowtype")))) {
                item.set("rowtype", "0");
            }
        }
        view.updateView("items");
    }
}
