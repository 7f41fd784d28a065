/*
 * Switches a single-invoice page opened from a pending-issue record into edit mode. It rejects
 * records whose status is C or B, records the edit flag in the page cache, and enables the header
 * fields and row fields. It then swaps the edit button for the save and cancel buttons.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 从待开记录打开的单张开票页面：点击编辑后放开购方、明细等字段
 */
public class CreateInvoiceNewEditControl {

    /**
     * Header fields opened for editing, including both the hidden and show variants of address,
     * bank, device and terminal.
     */
    private static final String[] HEAD_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail",
            "buyerproperty", "remark", "saleraddr", "salerbank", "payee", "reviewer", "drawer", "jqbhshow", "terminalnoshow", "account",
            "buyeraddresstelshow", "buyerbankshow", "saleraddresstelshow", "salerbankshow"};
    private static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "simplegoodsname", "specification", "unit", "num", "unitprice",
            "taxunitprice", "amount", "taxamount", "taxrate", "zzstsglshow", "taxpremarkshow"};

    private CreateInvoiceNewEditControl() {
    }

    public static void clickEdit(CreateInvoicePluginNew plugin) {
        Object status = plugin.getModel().getValue("issuebillstatus");
        // Status values C and B block editing and leave the page read-only.
        if ("C".equals(status) || "B".equals(status)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("待开记录已提交或已审核，不能编辑。", "CreateInvoiceNewEditControl_0",
                    "imc-sim-formplugin"));
            return;
        }
        // BILL_EDIT = "1" in the page cache marks edit mode for the rest of the page logic.
        plugin.getPageCache().put(CreateInvoicePluginNew.BILL_EDIT, "1");
        plugin.getView().setEnable(Boolean.TRUE, HEAD_FIELDS);
        int size = plugin.getModel().getEntryEntity("items").size();
        for (int i = 0; i < size; i++) {
            boolean discount = "1".equals(plugin.getModel().getValue("rowtype", i));
            // Discount rows (rowtype "1") keep goods, quantity and price fields locked, because
            // they mirror the row they discount.
            plugin.getView().setEnable(!discount, i, ITEM_FIELDS);
            // Amount and tax-inclusive amount are enabled on every row, so a discount row's amount
            // can still be entered.
            plugin.getView().setEnable(Boolean.TRUE, i, "amount", "taxamount");
        }
        plugin.getView().setEnable(Boolean.TRUE, "addrow", "itemdel", "newdiscountrow", "copyrow");
        plugin.getView().setVisible(Boolean.FALSE, "edit");
        plugin.getView().setVisible(Boolean.TRUE, "fillandsave", "cancel");
    }
}
