/*
 * Adds the default items from a scan-to-invoice record to the invoice grid. The record id comes
 * from the page cache key scan_pk. With no scan items, a single normal row is built from the
 * record's goods name and amount. Otherwise each scan item is copied field by field into a new
 * normal row.
 */
package kd.imc.sim.formplugin.issuing.control;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 扫码开票：插入扫码记录上的默认明细
 */
public class CreateInvoiceNewScanControl {

    /**
     * Fields copied as-is from each scan item; rowtype and the two show fields are set separately
     * below.
     */
    private static final String[] ITEM_FIELDS = {"goodsname", "goodsid", "goodscode", "goodssimplename", "specification", "unit", "taxrate",
            "num", "unitprice", "taxunitprice", "amount", "tax", "taxamount", "taxpremark", "zzstsgl"};

    private CreateInvoiceNewScanControl() {
    }

    /** 把扫码记录的明细追加到发票明细（没有明细时按扫码金额新增一行） */
    public static void insertDefaultItems(CreateInvoicePluginNew plugin) {
        // Without a cached scan id the page was not opened from a scan, so nothing is added.
        String scanPk = plugin.getPageCache().get("scan_pk");
        if (StringUtils.isBlank(scanPk)) {
            return;
        }
        // The cached id must be a numeric string, since it is parsed with Long.valueOf.
        DynamicObject scan = BusinessDataServiceHelper.loadSingle(Long.valueOf(scanPk), "sim_scan_invoice");
        if (scan == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        if (scan.getDynamicObjectCollection("items").isEmpty()) {
            int row = model.createNewEntryRow("items");
            model.setValue("rowtype", "0", row);
            model.setValue("goodsname", scan.getString("goodsname"), row);
            // The scan amount goes into the tax-inclusive amount; tax and price are left for the
            // page to work out.
            model.setValue("taxamount", scan.getBigDecimal("amount"), row);
            plugin.getView().setEnable(false, row, "tax");
            return;
        }
        for (DynamicObject src : scan.getDynamicObjectCollection("items")) {
            int row = model.createNewEntryRow("items");
            DynamicObject target = model.getEntryEntity("items").get(row);
            for (String field : ITEM_FIELDS) {
                // Values are written directly on the entry object instead of through
                // model.setValue, so no field-change handlers fire for these rows.
                target.set(field, src.get(field));
            }
            target.set("rowtype", "0");
            target.set("taxpremarkshow", src.get("taxpremark"));
            // Show fields mirror the copied hidden values, so the grid displays the same policy
            // flag and type.
            target.set("zzstsglshow", src.get("zzstsgl"));
            plugin.getView().setEnable(false, row, "tax");
        }
        // Because the entries were changed directly, the grid is refreshed once at the end so it
        // shows the new rows.
        plugin.getView().updateView("items");
    }
}
