package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;

/** Replacement of the base-data module (kd.imc.bdm): seller information of an invoicing org (bdm_org -> epinfo bdm_enterprise_baseinfo, number = tax number). */
public class TaxUtils {
    public static DynamicObject getOrgDynamicObject(long orgId) { return BusinessDataServiceHelper.loadSingle(orgId, "bdm_org"); }

    public static DynamicObject getEnterpriseDynamicObjectByOrg(Long orgId) {
        DynamicObject org = orgId == null ? null : getOrgDynamicObject(orgId);
        return org == null ? null : org.getDynamicObject("epinfo");
    }

    /** The org record with its enterprise (epinfo); null when the org does not exist. */
    public static DynamicObject getEpInfoByOrg(Long orgId) { return orgId == null ? null : getOrgDynamicObject(orgId); }

    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,number,name,epinfo", new QFilter("epinfo.number", "=", taxNo).toArray());
        return orgs.length == 0 ? null : orgs[0];
    }

    public static SaleInfo getSaleInfoByOrg() { return getSaleInfoByOrg(RequestContext.get().getOrgId()); }

    public static SaleInfo getSaleInfoByOrg(long orgId) { return getSaleInfoByOrg(Long.valueOf(orgId)); }

    /** The org's seller information; throws when the org is not bound to an enterprise. */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        DynamicObject org = orgId == null ? null : getOrgDynamicObject(orgId);
        if (org == null || org.getDynamicObject("epinfo") == null) {
            throw new KDBizException("当前组织未关联开票企业信息。");
        }
        return toSaleInfo(org);
    }

    public static SaleInfo getSaleInfoByTaxNo(String taxNo) {
        DynamicObject org = getOrgDynamicObjectByTaxNo(taxNo);
        if (org == null) throw new KDBizException(String.format("税号%s未关联开票组织。", taxNo));
        return toSaleInfo(org);
    }

    public static Map<Long, SaleInfo> getOrgPkSaleInfoMap(List<Long> orgIds) {
        Map<Long, SaleInfo> map = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bdm_org", "id,number,name,epinfo", new QFilter("id", "in", orgIds).toArray())) {
            if (org.getDynamicObject("epinfo") != null) map.put(org.getLong("id"), toSaleInfo(org));
        }
        return map;
    }

    private static SaleInfo toSaleInfo(DynamicObject org) {
        DynamicObject ep = org.getDynamicObject("epinfo");
        SaleInfo info = new SaleInfo();
        info.setOrgId(org.getLong("id"));
        info.setSaleTaxNo(ep.getString("number"));
        info.setSaleName(ep.getString("name"));
        List<String> devs = new ArrayList<>();
        String defaultDev = null, defaultTerminal = null;
        for (DynamicObject d : EquipmentUtil.getEquipmentByOrgId(org.getLong("id"))) {
            devs.add(d.getString("equipmentno"));
            if (defaultDev == null || d.getBoolean("isdefault")) {
                defaultDev = d.getString("equipmentno");
                defaultTerminal = d.getString("terminalno");
            }
        }
        info.setDevNoList(devs.isEmpty() ? null : devs);
        info.setDefaultDev(defaultDev);
        info.setDefaultTerminal(defaultTerminal);
        return info;
    }

    /** The org record holding the seller's invoice address/phone and bank/account. */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo) { return getOrgDynamicObject(saleInfo.getOrgId()); }

    public static SaleAddrAndPayeeDTO getDefaultAddrAndPayee(SaleInfo saleInfo) {
        DynamicObject org = getSaleAddrBankByOrg(saleInfo);
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        dto.setSaleName(saleInfo.getSaleName());
        if (org != null) {
            dto.setInvoiceAddr(org.getString("invoiceaddr"));
            dto.setOpenUserBank(org.getString("openuserbank"));
            dto.setPayee(org.getString("payee"));
            dto.setReviewer(org.getString("reviewer"));
            dto.setDrawer(org.getString("drawer"));
        }
        return dto;
    }

    /** Special type "02" is a purchase (收购) invoice. */
    public static boolean isPurchaseInvoice(String specialType) { return "02".equals(specialType); }

    /** Tobacco products have tax classification codes beginning 10303. */
    public static boolean isTobaccoGoods(String goodsCode) { return goodsCode != null && goodsCode.startsWith("10303"); }

    public static boolean isTobaccoEnterprise(String taxNo) {
        DynamicObject org = getOrgDynamicObjectByTaxNo(taxNo);
        return org != null && isTobaccoEp(org.getDynamicObject("epinfo"));
    }

    public static boolean isTobaccoEnterprise(Long orgId) { return isTobaccoEp(getEnterpriseDynamicObjectByOrg(orgId)); }

    /** An enterprise whose bdm_enterprise_info.tobaccomark is "1". */
    private static boolean isTobaccoEp(DynamicObject ep) {
        if (ep == null) return false;
        DynamicObject info = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "tobaccomark", new QFilter("epinfo", "=", ep.getPkValue()).toArray());
        return info != null && "1".equals(info.getString("tobaccomark"));
    }
}
