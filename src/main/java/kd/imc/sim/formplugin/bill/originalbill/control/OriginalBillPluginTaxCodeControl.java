/*
 * Fills a detail row from the goods record chosen in the goodsid F7, then asks
 * OriginalBillPluginControl.recalc to recompute the row starting from whichever field changed.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;

/**
 * 商品信息 F7 选择后带出明细字段
 */
public class OriginalBillPluginTaxCodeControl {

    /**
     * 选择商品（bdm_goods_info）：带出名称、税收分类编码、规格型号、单位、单价、税率、优惠政策，并按新单价/税率重算
     */
    public static void selectGoodsId(AfterF7SelectEvent event, IFormView view, int row) {
        IDataModel model = view.getModel();
        DynamicObject goods = (DynamicObject) model.getValue("goodsid", row);
        // A cleared selection leaves the row as it is.
        if (goods == null) {
            return;
        }
        model.setValue("goodsname", goods.getString("name"), row);
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        if (taxCode != null) {
            model.setValue("goodscode", taxCode.getString("mergecode"), row);
            model.setValue("taxratecodeid", taxCode, row);
        }
        model.setValue("specification", goods.getString("specifications"), row);
        model.setValue("unit", goods.getString("unit"), row);
        // The goods tax rate overwrites the row only when it is non-empty; otherwise the row keeps
        // its current rate.
        if (goods.getString("taxrate") != null && !goods.getString("taxrate").isEmpty()) {
            model.setValue("taxrate", goods.getString("taxrate"), row);
        }
        model.setValue("policylogo", goods.getString("privilegeflag"), row);
        model.setValue("policycontants", goods.getString("privilegetype"), row);
        // A nonzero goods price goes into taxunitprice when the bill's hsbz is "1" and into
        // unitprice otherwise, and recalc starts from that field; with a zero price only the tax
        // rate may have changed, so recalc starts from taxrate.
        if (goods.getBigDecimal("price").signum() != 0) {
            boolean hs = "1".equals(String.valueOf(model.getValue("hsbz")));
            model.setValue(hs ? "taxunitprice" : "unitprice", goods.getBigDecimal("price"), row);
            OriginalBillPluginControl.recalc(view, row, hs ? "taxunitprice" : "unitprice");
        } else {
            OriginalBillPluginControl.recalc(view, row, "taxrate");
        }
    }
}
