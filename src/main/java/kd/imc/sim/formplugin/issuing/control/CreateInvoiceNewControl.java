/*
 * Fills in the drawer, default blue-invoice values and the remaining credit quota display on the
 * single-invoice page. initDrawer resolves the drawer in order: for digital invoices it tries the
 * drawer linked to the account, then the drawer strategy for the org and device, then the
 * logged-in user. It also fills payee and reviewer only when they are blank.
 * normalBlueInvoiceInitData writes defaults inside setNoReact and toggles blue-versus-red buttons.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 单张开票页面：开票人、蓝票默认数据、数电授信额度
 */
public class CreateInvoiceNewControl {

    private CreateInvoiceNewControl() {
    }

    /**
     * 开票人：数电发票取数电账号对应的开票人，其余按开票人策略，都没有时取当前用户
     */
    public static void initDrawer(CreateInvoicePluginNew plugin) {
        IDataModel model = plugin.getModel();
        String taxNo = (String) model.getValue("salertaxno");
        String account = (String) model.getValue("account");
        String drawer = null;
        // Digital paper counts as digital here too, so initDrawer must run after setElePaperLable
        // has set iselepaper.
        boolean allE = InvoiceUtils.isAllEInvoice((String) model.getValue("invoicetype")) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        if (allE && StringUtils.isNotBlank(account)) {
            drawer = AllEleAuthHelper.getDrawerByAccount(taxNo, account);
        }
        // The strategy lookup also runs for digital invoices whose account yields no drawer.
        if (StringUtils.isBlank(drawer)) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"));
            DrawerInfo info = DrawerStrategyHelper.getDrawerInfoNonOriginalBill((String) model.getValue("drawer"), (String) model.getValue("payee"),
                    (String) model.getValue("reviewer"), orgId, (String) model.getValue("jqbh"));
            if (info != null) {
                drawer = info.getDrawer();
                // Strategy payee and reviewer only fill blanks, so values from seller data or user
                // input are kept.
                if (StringUtils.isBlank((String) model.getValue("payee"))) {
                    model.setValue("payee", info.getPayee());
                }
                if (StringUtils.isBlank((String) model.getValue("reviewer"))) {
                    model.setValue("reviewer", info.getReviewer());
                }
            }
        }
        // The drawer is never left blank; the current user's name is the last resort.
        model.setValue("drawer", StringUtils.isNotBlank(drawer) ? drawer : RequestContext.get().getUserName());
    }

    /** 普通蓝票默认值：蓝票、普通征税、不涉及特定业务、企业购方，一行空明细 */
    public static void normalBlueInvoiceInitData(CreateInvoicePluginNew plugin) {
        IDataModel model = plugin.getModel();
        CreateInvoicePropertyChangeNewControl.setNoReact(plugin.getView(), () -> initBlueValues(model));
        // Fields for the original invoice and the red-invoice button are hidden because a plain
        // blue invoice has no original invoice.
        plugin.getView().setVisible(Boolean.FALSE, "originalinvoicecode", "originalinvoiceno", "originalissuetime", "originalinvoicetype", "red");
        plugin.getView().setVisible(Boolean.TRUE, "issueinv");
    }

    private static void initBlueValues(IDataModel model) {
        model.setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        // invoicetype, specialtype and buyerproperty are only defaulted when blank. Issue type,
        // taxation style, inventory mark and deduction are always reset.
        if (StringUtils.isBlank((String) model.getValue("invoicetype"))) {
            model.setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        model.setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        if (StringUtils.isBlank((String) model.getValue("specialtype"))) {
            model.setValue("specialtype", "00");
        }
        if (StringUtils.isBlank((String) model.getValue("buyerproperty"))) {
            model.setValue("buyerproperty", "0");
        }
        model.setValue("inventorymark", "0");
        model.setValue("deduction", BigDecimal.ZERO);
        // One empty normal row is added only when there are no items, so existing rows are kept.
        if (model.getEntryEntity("items").isEmpty()) {
            int row = model.createNewEntryRow("items");
            model.setValue("rowtype", "0", row);
        }
    }

    /** 数电发票显示销方剩余授信额度 */
    public static void setCreditQuota(CreateInvoicePluginNew plugin) {
        String taxNo = (String) plugin.getModel().getValue("salertaxno");
        // Without a seller tax number there is nothing to query, so the quota field is hidden
        // rather than shown empty.
        if (StringUtils.isBlank(taxNo)) {
            plugin.getView().setVisible(Boolean.FALSE, "creditquotaview");
            return;
        }
        plugin.getModel().setValue("creditquotaview", CreditQuotaHelper.getCreditQuota(plugin, taxNo));
        plugin.getView().setVisible(Boolean.TRUE, "creditquotaview");
    }
}
