/*
 * Prepares the single-invoice page's header state and keeps the fields that depend on each other
 * in step: seller data, the e-paper flag, special business types, device or digital account, and
 * taxation style. The methods share state only through the form model and page cache. Later steps
 * read what earlier ones wrote: the e-paper check reads salertaxno and invoicetype, and the
 * account/device step reads iselepaper. Callers therefore set seller data first, then the e-paper
 * flag, then the account or device. changeJqbh is the event-time counterpart of the device setup
 * and ends by fetching the next invoice code and number.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 单张开票页面初始化：销方信息、数电纸票标记、特定业务、开票设备与数电账号、征收方式
 */
public class CreateInvoiceNewBaseControl {

    private CreateInvoiceNewBaseControl() {
    }

    /**
     * 销方名称、税号、地址电话、开户行账号（keepAddress 为 true 时保留页面已有的地址与开户行）
     */
    public static void initSellerData(CreateInvoicePluginNew plugin, SaleInfo saleInfo, boolean keepAddress) {
        // A null seller leaves every field, including the cached tax number, untouched.
        if (saleInfo == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        model.setValue("salername", saleInfo.getSaleName());
        model.setValue("salertaxno", saleInfo.getSaleTaxNo());
        // The address/payee lookup is always run, because payee and reviewer below are overwritten
        // even when keepAddress is true.
        SaleAddrAndPayeeDTO dto = OriginalBillPluginAddControl.getAddrAndPayee(saleInfo, null);
        // Example: with keepAddress true and an address already typed, the typed address survives,
        // and with keepAddress false it is always replaced.
        if (!keepAddress || StringUtils.isBlank((String) model.getValue("saleraddr"))) {
            model.setValue("saleraddr", dto.getInvoiceAddr());
        }
        if (!keepAddress || StringUtils.isBlank((String) model.getValue("salerbank"))) {
            model.setValue("salerbank", dto.getOpenUserBank());
        }
        model.setValue("payee", dto.getPayee());
        model.setValue("reviewer", dto.getReviewer());
        // Cached as an empty string rather than null so later reads of "salertaxno" from the page
        // cache never see a missing seller tax number.
        plugin.getPageCache().put("salertaxno", StringUtils.defaultString(saleInfo.getSaleTaxNo()));
    }

    /** 税控纸质发票且销方走电子税局渠道时为数电纸票 */
    public static void setElePaperLable(CreateInvoicePluginNew plugin) {
        IDataModel model = plugin.getModel();
        // The result is stored as the string flag "1"/"0" because initJqbhAccount and initDrawer
        // read iselepaper back through AllEleAuthHelper.isElePaper.
        boolean elePaper = AllEleAuthHelper.elePaperSetValue(model.getValue("salertaxno"), model.getValue("invoicetype"));
        model.setValue("iselepaper", elePaper ? "1" : "0");
        plugin.getView().setVisible(elePaper, "elepaperlabel");
    }

    /** 按发票种类设置可选特定业务，并显示对应的特定业务面板 */
    public static void initSpecialType(CreateInvoicePluginNew plugin) {
        String invoiceType = (String) plugin.getModel().getValue("invoicetype");
        OriginalBillPluginControl.initInvoiceSpecialType(plugin, invoiceType);
        OriginalBillPluginControl.changeSpecialType(plugin);
    }

    /**
     * 数电发票（含数电纸票）选择数电账号，税控发票选择开票设备与终端
     */
    public static void initJqbhAccount(CreateInvoicePluginNew plugin) {
        IDataModel model = plugin.getModel();
        String taxNo = (String) model.getValue("salertaxno");
        String invoiceType = (String) model.getValue("invoicetype");
        // A digital-paper invoice is routed like a full digital invoice, so it gets an account
        // selector instead of device and terminal fields.
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        plugin.getView().setVisible(allE, "account");
        plugin.getView().setVisible(!allE, "jqbhshow", "terminalnoshow");
        if (allE) {
            // The account list's left side is used as the preferred account and its right side as
            // the dropdown items. A null pair or null map yields an empty dropdown.
            Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(taxNo), true);
            Map<String, String> items = accounts == null || accounts.getRight() == null ? new LinkedHashMap<>() : accounts.getRight();
            ViewUtil.setDropDownViewData(plugin, "account", items);
            String account = accounts == null ? null : accounts.getLeft();
            // When no preferred account comes back, the value falls back to
            // AllEleAuthHelper.getAccount for the same tax number.
            model.setValue("account", StringUtils.isNotBlank(account) ? account : AllEleAuthHelper.getAccount(taxNo, true, false));
            return;
        }
        // Device setup is keyed by organization and seller tax number.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"));
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, taxNo, "jqbhshow", "terminalnoshow", true);
        // The hidden jqbh and terminalno fields are copied from the visible show fields, so both
        // pairs start equal.
        model.setValue("jqbh", model.getValue("jqbhshow"));
        model.setValue("terminalno", model.getValue("terminalnoshow"));
    }

    /** 征收方式：数电发票可选差额征税两种开票方式与减按征税，税控发票为普通征税、减按计增、差额征税 */
    public static void initInvoiceTaxationStyle(CreateInvoicePluginNew plugin, String invoiceType) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        Map<String, String> items = new LinkedHashMap<>();
        for (TaxedTypeEnum type : TaxedTypeEnum.values()) {
            // allEOnly marks the types that belong only to digital invoices: the reduced-tax type
            // and those that alleTaxedTypeDeduction accepts.
            boolean allEOnly = type == TaxedTypeEnum.all_e_reduced_tax || TaxedTypeEnum.alleTaxedTypeDeduction(type.getValue());
            // normal is always listed. Otherwise a digital invoice lists only the allEOnly types
            // and a tax-control invoice lists only the rest, so all_e_reduced_tax on a tax-control
            // invoice gives allEOnly true and show false.
            boolean show = type == TaxedTypeEnum.normal || (allE ? allEOnly : !allEOnly);
            if (show) {
                items.put(type.getDesc(), type.getValue());
            }
        }
        ViewUtil.setDropDownViewData(plugin, "taxedtype", items);
        Object current = plugin.getModel().getValue("taxedtype");
        // When the invoice type changes and the current value is not among the newly offered
        // codes, or is empty, the field is reset to normal so it never holds an option the
        // dropdown no longer shows.
        if (current == null || !items.containsValue(String.valueOf(current))) {
            CreateInvoicePropertyChangeNewControl.updateViewFiledValue(plugin.getView(), "taxedtype", TaxedTypeEnum.normal.getValue());
        }
    }

    /** 按已有发票（待开、蓝票）设置开票设备与终端下拉 */
    public static void setEquipmentAndTerminalNoByInvoiceDynamicObject(CreateInvoicePluginNew plugin, DynamicObject invoice) {
        // A null invoice leaves the device fields as they are.
        if (invoice == null) {
            return;
        }
        String jqbh = invoice.getString("jqbh");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
        EquipmentUtil.bindDevNoByOrg(plugin, "jqbhshow", orgId, jqbh);
        // Terminal numbers are only loaded when the invoice names a device. A blank jqbh still
        // binds the org's device list, but with no terminal dropdown.
        if (StringUtils.isNotBlank(jqbh)) {
            EquipmentUtil.showTerminalNo(plugin, jqbh, invoice.getString("salertaxno"), "terminalnoshow", false);
        }
        // Only the visible show fields are set here; the hidden jqbh and terminalno are not
        // touched.
        plugin.getModel().setValue("jqbhshow", jqbh);
        plugin.getModel().setValue("terminalnoshow", invoice.getString("terminalno"));
    }

    /** 切换开票设备：刷新终端号并取下一张发票代码号码 */
    public static void changeJqbh(String jqbh, CreateInvoicePluginNew plugin) {
        IDataModel model = plugin.getModel();
        model.setValue("jqbh", jqbh);
        String taxNo = (String) model.getValue("salertaxno");
        // The first terminal of the device becomes the selection. A device that cannot be found,
        // or has no terminals, yields an empty terminal.
        if (StringUtils.isNotBlank(jqbh)) {
            EquipmentUtil.showTerminalNo(plugin, jqbh, taxNo, "terminalnoshow", true);
            DynamicObject device = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
            List<String> terminals = device == null ? null : EquipmentUtil.getTerminalNos(device);
            String terminal = terminals == null || terminals.isEmpty() ? "" : terminals.get(0);
            model.setValue("terminalno", terminal);
            model.setValue("terminalnoshow", terminal);
        } else {
            model.setValue("terminalno", "");
            model.setValue("terminalnoshow", "");
        }
        // Runs on both branches, so the next invoice code and number are refreshed even when the
        // device is cleared.
        CreateInvoiceControl.setNextInvoiceCodeNo(plugin.getView(), true);
    }
}
