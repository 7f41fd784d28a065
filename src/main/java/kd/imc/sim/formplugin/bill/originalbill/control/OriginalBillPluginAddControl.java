/*
 * Fills defaults on original bills, whether created by hand (initNewBill) or generated by
 * push-down (initBotpBill). Both paths end in fillSaler, which reads the organization from orgid,
 * builds seller details through getAddrAndPayee and writes each value only where the field is
 * still empty, so values already set by the user or the source bill survive. getAddrAndPayee takes
 * its data from three places: seller name and tax number come from the SaleInfo, address/phone and
 * bank/account come from the bdm_enterprise_baseinfo record whose number equals that tax number,
 * and drawer, payee and reviewer come from the drawer strategy. The push-down path also recomputes
 * the header totals from the detail rows.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 新增原始单据：默认值、销方信息（地址电话、开户行账号、开票人/收款人/复核人）
 */
public class OriginalBillPluginAddControl {

    /**
     * 销方信息：名称税号取组织的销方信息，地址电话、开户行账号取企业信息（bdm_enterprise_baseinfo），开票人等按开票人策略
     */
    public static SaleAddrAndPayeeDTO getAddrAndPayee(SaleInfo saleInfo, DynamicObject bill) {
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        // With a blank tax number no query is made and the address and bank parts of the DTO stay
        // unset; setIfBlank later ignores null values, so those fields are left as they were.
        DynamicObject enterprise = StringUtils.isBlank(saleInfo.getSaleTaxNo()) ? null : QueryServiceHelper.queryOne("bdm_enterprise_baseinfo",
                "address,phone,bank,bankaccount", new QFilter("number", "=", saleInfo.getSaleTaxNo()).toArray());
        if (enterprise != null) {
            dto.setInvoiceAddr(join(enterprise.getString("address"), enterprise.getString("phone")));
            dto.setOpenUserBank(join(enterprise.getString("bank"), enterprise.getString("bankaccount")));
        }
        // The device number prefers the bill's own jqbh and falls back to the organization's
        // default device when there is no bill or its jqbh is blank.
        String jqbh = bill == null ? saleInfo.getDefaultDev() : StringUtils.isBlank(bill.getString("jqbh")) ? saleInfo.getDefaultDev() : bill.getString("jqbh");
        // Without a bill the drawer is resolved by organization and device only; with a bill the
        // original-bill strategy receives the whole bill together with the chosen jqbh.
        DrawerInfo drawer = bill == null ? DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null, null, null, saleInfo.getOrgId(), jqbh)
                : DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh, bill);
        dto.setDrawer(drawer.getDrawer());
        dto.setPayee(drawer.getPayee());
        dto.setReviewer(drawer.getReviewer());
        return dto;
    }

    /**
     * Trims both parts and adds a single separating space only when the second part is present:
     * ("Road 1 ", " 123") gives "Road 1 123", ("Road 1", "") gives "Road 1", and (null, "123")
     * gives " 123".
     */
    private static String join(String a, String b) {
        return (StringUtils.isBlank(a) ? "" : a.trim()) + (StringUtils.isBlank(b) ? "" : " " + b.trim());
    }

    /**
     * 手工新增：组织、单据日期、单据性质、含税标志、单据来源等默认值，并带出销方信息
     */
    public static void initNewBill(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        // orgid is defaulted to the current request's organization only when empty, so an
        // organization supplied beforehand is kept.
        if (model.getValue("orgid") == null) {
            model.setValue("orgid", RequestContext.get().getOrgId());
        }
        // Every default goes through setIfBlank, so values already present, for example from
        // copied data, are never overwritten by these codes.
        setIfBlank(model, "billdate", new Date());
        setIfBlank(model, "billproperties", "1");
        setIfBlank(model, "hsbz", "0");
        setIfBlank(model, "billsource", "6");
        setIfBlank(model, "confirmstate", "0");
        setIfBlank(model, "validstate", "0");
        setIfBlank(model, "taxationstyle", "0");
        setIfBlank(model, "specialtype", "00");
        // Runs last so that it sees the orgid set above.
        fillSaler(model);
    }

    /**
     * 下推生成的单据：补齐缺省的单据日期、状态和销方信息，并按明细重算表头合计
     */
    public static void initBotpBill(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        setIfBlank(model, "billdate", new Date());
        setIfBlank(model, "confirmstate", "0");
        setIfBlank(model, "validstate", "0");
        setIfBlank(model, "hsbz", "0");
        fillSaler(model);
        // Recomputes invoiceamount, totaltax and totalamount from the non-gift rows so the header
        // agrees with the pushed detail rows.
        OriginalBillPluginControl.countHeadAmount(model);
    }

    private static void fillSaler(IDataModel model) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"));
        // An orgid that resolves to 0 skips the seller lookup entirely and leaves all seller
        // fields untouched.
        if (orgId == 0L) {
            return;
        }
        // Passes this bill's data entity, so the drawer strategy takes the jqbh of this bill.
        SaleAddrAndPayeeDTO saler = getAddrAndPayee(TaxUtils.getSaleInfoByOrg(orgId), model.getDataEntity());
        setIfBlank(model, "salername", saler.getSaleName());
        setIfBlank(model, "salertaxno", saler.getSaleTaxNo());
        setIfBlank(model, "saleraddr", saler.getInvoiceAddr());
        setIfBlank(model, "salerbank", saler.getOpenUserBank());
        setIfBlank(model, "drawer", saler.getDrawer());
        setIfBlank(model, "payee", saler.getPayee());
        setIfBlank(model, "reviewer", saler.getReviewer());
    }

    /**
     * Null and whitespace-only values count as blank, and non-string values are tested through
     * their String.valueOf text; a null value is never written, so a missing source leaves the
     * field as it is.
     */
    private static void setIfBlank(IDataModel model, String field, Object value) {
        Object current = model.getValue(field);
        if ((current == null || String.valueOf(current).trim().isEmpty()) && value != null) {
            model.setValue(field, value);
        }
    }
}
