/*
 * Static helpers for the issuing page. flushPageData clears buyer, lines and totals inside a model
 * init block and generates new order and batch numbers. handleGoodsCodeCloseCallBack turns a goods
 * picker result into line values. selectBlueInvoice opens the blue-invoice picker only on a red
 * invoice. setNextInvoiceCodeNo fills the next paper invoice code and number from the device's
 * current roll, and setNextInvoiceCodeNoNull clears them.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面：刷新页面、下一张发票代码号码、选择商品、选择蓝票
 */
public class CreateInvoiceControl {

    /**
     * Includes the original-invoice fields, which flushPageData also hides afterwards.
     */
    private static final String[] FLUSH_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail",
            "remark", "originalinvoicecode", "originalinvoiceno", "originalissuetime", "originalinvoicetype", "infocode", "redreason"};

    private CreateInvoiceControl() {
    }

    /** 开票或保存后重置页面：清空购方、明细和合计，生成新的流水号、批号 */
    public static void flushPageData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // The resets run inside beginInit/endInit, and endInit sits in finally so the model does
        // not stay in init mode if a reset throws.
        model.beginInit();
        try {
            resetValues(model);
        } finally {
            model.endInit();
        }
        // Pushes the values set during init to the page before fields are shown or enabled.
        plugin.getView().updateView();
        plugin.getView().setVisible(Boolean.FALSE, CreateInvoiceBaseControl.ORIGINAL_FIELDS);
        plugin.getView().setEnable(Boolean.TRUE, "buyername", "buyertaxno", "buyeraddr", "buyerbank", "issuetype");
        // Clears the changed flag so the fresh page does not count as unsaved edits.
        model.setDataChanged(false);
    }

    private static void resetValues(IDataModel model) {
        for (String field : FLUSH_FIELDS) {
            model.setValue(field, null);
        }
        // Removes every row of the "items" entry, then zeroes the totals and clears the
        // amount-in-words text.
        model.deleteEntryData("items");
        model.setValue("invoiceamount", java.math.BigDecimal.ZERO);
        model.setValue("totaltax", java.math.BigDecimal.ZERO);
        model.setValue("totalamount", java.math.BigDecimal.ZERO);
        model.setValue("bigtotalamount", "");
        model.setValue("deduction", java.math.BigDecimal.ZERO);
        // A new order number on every reset, so the next invoice never reuses the previous one.
        model.setValue("orderno", UUID.next());
        // The bill number is built as "200_" + batch number + "_0001".
        model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        model.setValue("issuetime", new Date());
        // The issue type always goes back to blue, so a red-invoice state does not survive a
        // reset.
        model.setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
    }

    /**
     * 选择商品后的回调：返回商品的项目名称、税收分类编码、规格型号、单位、单价、税率、优惠政策
     */
    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        Map<String, Object> data = new HashMap<>(16);
        // An empty map is returned when nothing was selected or the goods no longer exist, so
        // callers must cope with missing keys.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return data;
        }
        // Only the first selected row is used.
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_goods_info");
        if (goods == null) {
            return data;
        }
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        data.put("goodsid", goods.getPkValue());
        data.put("xmmc", goods.getString("name"));
        // Goods without a tax code give an empty spbm.
        data.put("spbm", taxCode == null ? "" : taxCode.getString("mergecode"));
        data.put("ggxh", goods.getString("specifications"));
        data.put("dw", goods.getString("unit"));
        data.put("dj", goods.getString("price"));
        data.put("sl", goods.getString("taxrate"));
        data.put("yhzcbs", goods.getString("privilegeflag"));
        data.put("zzstsgl", goods.getString("privilegetype"));
        // Stores the chosen goods id in the page cache under "lastGoodsId".
        plugin.getPageCache().put("lastGoodsId", String.valueOf(goods.getPkValue()));
        return data;
    }

    /**
     * 红票选择蓝票：页面为红票时打开选择蓝票弹窗（限定发票种类），蓝票时隐藏原发票信息
     */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin plugin, IFormView view) {
        // The issue type in the page cache wins; the model value is used only when the cache is
        // blank.
        String issueType = StringUtils.defaultIfBlank(plugin.getPageCache().get("issuetype"), (String) view.getModel().getValue("issuetype"));
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            Map<String, Object> params = new HashMap<>(4);
            // The page's invoice type wins over the argument, which is used only when the page
            // value is blank.
            params.put("invoicetype", StringUtils.defaultIfBlank((String) view.getModel().getValue("invoicetype"), invoiceType));
            params.put("orgId", String.valueOf(CreateInvoiceBaseControl.getOrgIdByView(plugin)));
            // The caller's closed-callback handler must match "callback_sim_input_red_invoice" to
            // receive the chosen blue invoice.
            ViewUtil.openDialog(plugin, params, "sim_input_red_invoice", "callback_sim_input_red_invoice");
        } else {
            view.setVisible(Boolean.FALSE, CreateInvoiceBaseControl.ORIGINAL_FIELDS);
        }
    }

    /**
     * 税控纸质发票：按开票设备当前发票卷显示下一张发票代码、号码及剩余份数
     */
    public static void setNextInvoiceCodeNo(IFormView view, boolean showRemain) {
        IDataModel model = view.getModel();
        String invoiceType = (String) model.getValue("invoicetype");
        String jqbh = (String) model.getValue("jqbh");
        // All-electronic invoices, electronic-paper invoices and pages with no device skip the
        // roll lookup, and the fields are cleared and hidden.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper")) || StringUtils.isBlank(jqbh)) {
            setNextInvoiceCodeNoNull(view, true);
            return;
        }
        PaperInvoiceRollInfoDTO roll = EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType, jqbh);
        PaperInvoiceRollInfoDTO.RollInfo info = roll == null ? null : roll.getInfo();
        // When the device has no roll info, the fields are cleared but stay visible.
        if (info == null) {
            setNextInvoiceCodeNoNull(view, false);
            return;
        }
        model.setValue("invoicecode", info.getInvoice_code());
        model.setValue("invoiceno", info.getInvoice_num());
        model.setValue("remaininvoicenum", info.getAmount());
        // The remaining count is shown only when showRemain is true; code and number are always
        // shown.
        view.setVisible(showRemain, "remaininvoicenum");
        view.setVisible(Boolean.TRUE, "invoicecode", "invoiceno");
    }

    /** 清空下一张发票代码号码；hide 为 true 时同时隐藏（数电发票没有预分配号码） */
    public static void setNextInvoiceCodeNoNull(IFormView view, boolean hide) {
        view.getModel().setValue("invoicecode", "");
        view.getModel().setValue("invoiceno", "");
        view.getModel().setValue("remaininvoicenum", "");
        if (hide) {
            view.setVisible(Boolean.FALSE, "invoicecode", "invoiceno", "remaininvoicenum");
        }
    }
}
