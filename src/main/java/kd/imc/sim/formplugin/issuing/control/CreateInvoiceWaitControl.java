/*
 * Updates an existing pending invoice record from the single-invoice page.
 * batchEditBuildInvoiceDynamicObject builds an invoice from the page and copies its header through
 * updateInvMainData. It then copies the whole object, the detail and the special-business entries
 * onto the record, gives new rows ids and clears the issue data. isWaitNeedEditAll is a separate
 * check of an organisation parameter, found by the seller tax number.
 */
package kd.imc.sim.formplugin.issuing.control;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 待开发票：按页面数据更新已有待开记录
 */
public class CreateInvoiceWaitControl {

    /** 页面可修改、需要回写待开记录的表头字段 */
    private static final String[] MAIN_FIELDS = {"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail",
            "buyerproperty", "saleraddr", "salerbank", "remark", "drawer", "payee", "reviewer", "invoicetype", "specialtype", "taxedtype",
            "jqbh", "terminalno", "account", "deduction", "showbuyerbank", "showbuyeraddresstel",
            "showsaleraddresstel", "showsalerbank", "cardtype", "nation", "reductiontaxtype", "inventorymark"};

    private CreateInvoiceWaitControl() {
    }

    /**
     * 待开记录按页面数据更新（表头、明细、特定业务）；flag 为 1 表示从开票批次打开，保留原流水号与开票状态
     */
    public static DynamicObject batchEditBuildInvoiceDynamicObject(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoice, int flag) {
        // The invoice built from the page is the source; waitInvoice is updated in place and the
        // same object is returned.
        DynamicObject invoiceView = new ViewBuildInvoiceHelper().buildInvoiceByView(plugin, view, null, "sim_vatinvoice");
        // orderno is read before the full copy, which can overwrite it, and is put back only when
        // flag is 1.
        String orderNo = waitInvoice.getString("orderno");
        updateInvMainData(view, waitInvoice, invoiceView);
        DynamicObjectUtil.copyDynamicObject(invoiceView, waitInvoice, false, true, true);
        for (DynamicObject item : waitInvoice.getDynamicObjectCollection("items")) {
            // Rows with id 0 have not been stored yet and receive a new global id.
            if (item.getLong("id") == 0L) {
                item.set("id", DBServiceHelper.genGlobalLongId());
            }
        }
        ViewBuildInvoiceHelper.copyCezsItems(invoiceView, waitInvoice);
        ViewBuildInvoiceHelper.copySpecialItems(invoiceView, waitInvoice, "freights");
        ViewBuildInvoiceHelper.copyTravelerItems(invoiceView, waitInvoice);
        ViewBuildInvoiceHelper.copyVesselItems(invoiceView, waitInvoice);
        ViewBuildInvoiceHelper.dealEstateSale(plugin, waitInvoice);
        ViewBuildInvoiceHelper.rebuildExtraItems(view, waitInvoice);
        if (flag == 1) {
            waitInvoice.set("orderno", orderNo);
        }
        // Invoice code, number and issue time are cleared so that the record stays unissued.
        waitInvoice.set("invoicecode", "");
        waitInvoice.set("invoiceno", "");
        waitInvoice.set("issuetime", null);
        return waitInvoice;
    }

    /** 表头字段从页面发票回写到待开记录，合计按明细重算 */
    public static void updateInvMainData(IFormView view, DynamicObject waitInvoice, DynamicObject invoiceView) {
        for (String field : MAIN_FIELDS) {
            waitInvoice.set(field, invoiceView.get(field));
        }
        waitInvoice.set("orgid", invoiceView.get("orgid"));
        // Totals come from the page's rows rather than its header. Example: amounts 100 and 50
        // with tax 13 and 6.5 give 150, 19.5 and a total of 169.5.
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO, tax = java.math.BigDecimal.ZERO;
        for (DynamicObject item : invoiceView.getDynamicObjectCollection("items")) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        waitInvoice.set("invoiceamount", amount);
        waitInvoice.set("totaltax", tax);
        waitInvoice.set("totalamount", amount.add(tax));
        // A blank special type defaults to "00".
        if (StringUtils.isBlank(waitInvoice.getString("specialtype"))) {
            waitInvoice.set("specialtype", "00");
        }
    }

    /** 由开票申请单生成的待开记录是否允许在单张开票页面补填全部信息（组织参数 waitneededitall） */
    public static boolean isWaitNeedEditAll(String salerTaxNo) {
        // A blank tax number returns false without a lookup, and an organisation that is not found
        // also gives false.
        if (StringUtils.isBlank(salerTaxNo)) {
            return false;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(salerTaxNo);
        return org != null && SystemParameterHelper.getBdmParameterBoolean(DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue()),
                "waitneededitall");
    }
}
