/*
 * Handles the goods-picker close callback on the single-invoice page. It loads each picked goods
 * record and writes it into an item row. The first pick reuses the currently selected grid row
 * when there is one, and later picks append new normal rows. Each row is filled by fillGoods,
 * which writes all goods fields inside setNoReact and then runs one recalculation from the unit
 * price.
 */
package kd.imc.sim.formplugin.issuing.control;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 单张开票页面关闭回调：选择商品
 */
public class CreateInvoiceNewCloseCallBackControl {

    /**
     * Only these properties are loaded, so any goods field that fillGoods reads must also be
     * listed here.
     */
    private static final String GOODS_FIELDS = "id,name,taxcode,specifications,unit,price,taxrate,privilegeflag,privilegetype";

    private CreateInvoiceNewCloseCallBackControl() {
    }

    /**
     * 选择商品：第一个商品填入当前选中行（未选中时新增行），其余商品依次新增行
     */
    public static void selectGoodsId(ListSelectedRowCollection rows, CreateInvoicePluginNew plugin) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        IDataModel model = plugin.getModel();
        // The selection is read once before the loop, so rows appended during the loop do not
        // change which row the first pick lands in.
        int[] selected = CreateInvoicePluginNewControl.selectedRows(plugin.getView());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(rows.get(i).getPrimaryKeyValue(), "bdm_goods_info", GOODS_FIELDS);
            // A missing goods record is skipped. If it is the first pick, the selected row stays
            // unfilled and the next pick appends a new row instead.
            if (goods == null) {
                continue;
            }
            int row;
            if (i == 0 && selected.length > 0) {
                row = selected[0];
            } else {
                // Appended rows start as normal rows with their tax cell disabled, the same as
                // rows added elsewhere on the page.
                row = model.createNewEntryRow("items");
                model.setValue("rowtype", "0", row);
                plugin.getView().setEnable(false, row, "tax");
            }
            fillGoods(plugin, goods, row);
        }
    }

    /** 商品信息填入明细行：名称、税收分类编码、规格型号、单位、税率、单价、优惠政策 */
    static void fillGoods(CreateInvoicePluginNew plugin, DynamicObject goods, int row) {
        IDataModel model = plugin.getModel();
        CreateInvoicePropertyChangeNewControl.setNoReact(plugin.getView(), () -> {
            DynamicObject taxCode = goods.getDynamicObject("taxcode");
            model.setValue("goodsid", goods.getPkValue(), row);
            if (StringUtils.isNotBlank(goods.getString("name"))) {
                model.setValue("goodsname", goods.getString("name"), row);
            }
            if (taxCode != null) {
                model.setValue("goodscode", taxCode.getString("mergecode"), row);
                model.setValue("simplegoodsname", taxCode.getString("simplename"), row);
                model.setValue("goodssimplename", taxCode.getString("simplename"), row);
            }
            model.setValue("specification", goods.getString("specifications"), row);
            model.setValue("unit", goods.getString("unit"), row);
            model.setValue("taxrate", goods.getString("taxrate"), row);
            // Only the exact flag "1" marks a preferential-policy item. Any other value, including
            // null, stores "0" in both the hidden field and its show field.
            String premark = "1".equals(goods.getString("privilegeflag")) ? "1" : "0";
            model.setValue("taxpremark", premark, row);
            model.setValue("taxpremarkshow", premark, row);
            model.setValue("zzstsgl", goods.getString("privilegetype"), row);
            model.setValue("zzstsglshow", goods.getString("privilegetype"), row);
            // A blank price leaves the unit price as it was, while the recalculation below still
            // runs.
            if (StringUtils.isNotBlank(goods.getString("price"))) {
                model.setValue("unitprice", new java.math.BigDecimal(goods.getString("price")), row);
            }
        });
        // Called after setNoReact returns, so the amounts are recalculated once from the final
        // unit price and not once per field written above.
        CreateInvoicePropertyChangeNewControl.recalc(plugin.getView(), row, "unitprice");
    }
}
