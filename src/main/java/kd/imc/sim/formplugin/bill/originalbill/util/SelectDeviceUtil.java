/*
 * Prepares the device selection dialog shown before issuing or previewing bills.
 * initSelectDeviceView loads the bills named by the pks parameter and takes organisation, invoice
 * type, seller tax number and other settings from the first bill. It sums the amount over all
 * bills and stores these values in the page cache. All-electronic and electronic-paper bills then
 * get the account dropdown and credit quota through setAccount and setCreditQuota. Other bills get
 * machine and terminal numbers bound through EquipmentUtil, and the quota panel is hidden.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;

/**
 * 开票/预览时的设备选择弹窗：按所选单据初始化设备、数电账号、授信额度
 */
public class SelectDeviceUtil {

    /**
     * 按传入的单据（pks）缓存组织、票种、销方税号、是否数电纸票、申请金额；数电票显示账号与授信额度，税控票绑定开票设备与终端
     */
    public static void initSelectDeviceView(AbstractFormPlugin plugin) {
        Object pks = plugin.getView().getFormShowParameter().getCustomParam("pks");
        List<Object> ids = new ArrayList<>();
        // pks may be a collection of ids or a single id; a missing parameter leaves the list
        // empty.
        if (pks instanceof Iterable) {
            ((Iterable<?>) pks).forEach(ids::add);
        } else if (pks != null) {
            ids.add(pks);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "orgid,invoicetype,salertaxno,iselepaper,jqbh,terminalno,hsbz,totalamount,invoiceamount,drawer,specialtype,infocode,billproperties",
                new QFilter("id", "in", ids).toArray());
        // When no bill loads, nothing is configured or cached; only a tip is shown.
        if (bills.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未查询到所选单据。", "SelectDeviceUtil_0", "imc-sim-formplugin"));
            return;
        }
        DynamicObject first = bills[0];
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(first.get("orgid"));
        String invoiceType = first.getString("invoicetype");
        String taxNo = first.getString("salertaxno");
        BigDecimal amount = BigDecimal.ZERO;
        boolean redConfirm = false;
        for (DynamicObject bill : bills) {
            // Each bill adds totalamount when hsbz is "1" and invoiceamount otherwise; e.g. a bill
            // with hsbz "1" and totalamount 113 plus one with invoiceamount 100 gives 213.
            amount = amount.add(bill.getBigDecimal("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            // Set when any bill is a red all-electronic bill carrying a confirmation number in
            // infocode.
            redConfirm |= "-1".equals(bill.getString("billproperties")) && InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                    && StringUtils.isNotBlank(bill.getString("infocode"));
        }
        // Organisation, type, tax number and the electronic-paper flag come from the first bill
        // only; the amount and the red flag cover all bills.
        plugin.getPageCache().put("orgid", String.valueOf(orgId));
        plugin.getPageCache().put("invoicetype", invoiceType);
        plugin.getPageCache().put("salertaxno", taxNo);
        plugin.getPageCache().put("iselepaper", first.getString("iselepaper"));
        plugin.getPageCache().put("confirmAmount", amount.toPlainString());
        plugin.getPageCache().put("containsRedConfirm", redConfirm ? "1" : "0");
        // Electronic-paper bills are treated like all-electronic ones here.
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(first.getString("iselepaper"));
        plugin.getView().setVisible(!allE, "jqbh", "terminalno");
        plugin.getView().setVisible(allE, "accountflex");
        if (allE) {
            setAccount(plugin, taxNo, first.getString("drawer"), first.getString("specialtype"));
            setCreditQuota(plugin, taxNo, amount, true);
        } else {
            // A blank machine number on the bill is passed as null; the terminal list is then
            // built from whatever device the binding left in jqbh.
            String jqbh = StringUtils.isNotBlank(first.getString("jqbh")) ? first.getString("jqbh") : null;
            EquipmentUtil.bindDevNoByOrg(plugin, "jqbh", orgId, jqbh);
            Object dev = plugin.getModel().getValue("jqbh");
            EquipmentUtil.showTerminalNo(plugin, dev == null ? null : String.valueOf(dev), taxNo, "terminalno", true);
            setCreditQuota(plugin, taxNo, amount, false);
        }
    }

    /**
     * 数电账号下拉：销方税号可用的账号；默认选开票人对应的账号，其次默认账号
     */
    public static void setAccount(AbstractFormPlugin plugin, String taxNo, String drawer, String specialType) {
        // The left part of the pair is the default selection and the right part the dropdown
        // entries, copied in their order.
        Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(taxNo), true);
        Map<String, String> items = new LinkedHashMap<>(accounts.getRight());
        String selected = accounts.getLeft();
        for (Map.Entry<String, String> entry : items.entrySet()) {
            // When several accounts map to the drawer, the last match wins.
            if (StringUtils.isNotBlank(drawer) && drawer.equals(AllEleAuthHelper.getDrawerByAccount(taxNo, entry.getKey()))) {
                selected = entry.getValue();
            }
        }
        // Dropdown items are set only when the control is a combo box; the value is set either
        // way.
        if (plugin.getView().getControl("account") instanceof ComboEdit) {
            ViewUtil.setDropDownViewData(plugin, "account", items);
        }
        // With no default and no drawer match, the first entry is chosen; with no entries, the
        // helper's default is written as it is.
        if (StringUtils.isBlank(selected) && !items.isEmpty()) {
            selected = items.values().iterator().next();
        }
        plugin.getModel().setValue("account", selected);
    }

    public static void setAccount(AbstractFormPlugin plugin, String taxNo, String drawer, String specialType, String invoiceType) {
        setAccount(plugin, taxNo, drawer, specialType);
    }

    /**
     * 授信额度：显示销方剩余授信额度与本次开票后的剩余额度，超额时提示
     */
    public static void setCreditQuota(AbstractFormPlugin plugin, String taxNo, BigDecimal amount, boolean visible) {
        plugin.getView().setVisible(visible, "alleleflex");
        // Hiding the panel skips the quota lookup entirely.
        if (!visible) {
            return;
        }
        String quota = CreditQuotaHelper.getCreditQuota(plugin, taxNo);
        // The quota text may contain thousands separators, which are removed before subtracting;
        // e.g. 10,000.00 minus 213 leaves 9787.00, and a negative remainder only shows a tip.
        BigDecimal remain = new BigDecimal(quota.replace(",", "")).subtract(amount);
        plugin.getModel().setValue("creditquota", quota);
        plugin.getModel().setValue("remaincreditquota", CreditQuotaHelper.getNumberFormat(remain));
        if (remain.signum() < 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("本次开票金额超过剩余授信额度。", "SelectDeviceUtil_1", "imc-sim-formplugin"));
        }
    }
}
