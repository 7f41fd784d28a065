package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;

/** Replacement of the base-data module (kd.imc.bdm): classification of invoice types and small invoice rules. */
public class InvoiceUtils {
    private static final List<String> ALL_E = Arrays.asList("08xdp", "10xdp", "83xdp", "84xdp", "85xdp", "86xdp");
    private static final List<String> SPECIAL = Arrays.asList("004", "028");
    private static final List<String> NORMAL = Arrays.asList("007", "025", "026");
    private static final List<String> PAPER = Arrays.asList("004", "007", "025", "036");
    private static final List<String> ETC = Arrays.asList("026", "028");
    /** Items over this count go to a list (清单) on a paper invoice. */
    private static final int LIST_LIMIT = 8;

    /** Layout of a paper invoice, from its code. */
    public enum FormsType {
        TWO("二联"), THREE("三联"), FIVE("五联"), SIX("六联"), OTHER("");
        private final String desc;

        FormsType(String desc) { this.desc = desc; }

        public String getDesc() { return desc; }
    }

    public static boolean isAllEInvoice(Object type) { return type != null && ALL_E.contains(type.toString()); }

    public static boolean isAllEInvoice(String type) { return ALL_E.contains(type); }

    public static boolean isSpecialInvoice(String type) { return SPECIAL.contains(type); }

    public static boolean isNormalInvoice(String type) { return NORMAL.contains(type); }

    /** A common (non-special) invoice, tax-control or fully electronic. */
    public static boolean isCommonInvoice(String type) { return NORMAL.contains(type) || "10xdp".equals(type); }

    public static boolean isPaperInvoice(String type) { return PAPER.contains(type); }

    public static boolean isEtcInvoice(String type) { return ETC.contains(type); }

    public static boolean isVehicleInvoice(String type) { return "036".equals(type) || "83xdp".equals(type) || "84xdp".equals(type); }

    public static boolean isUsedCarInvoice(Object type) { return type != null && isUsedCarInvoice(type.toString()); }

    public static boolean isUsedCarInvoice(String type) { return "85xdp".equals(type) || "86xdp".equals(type); }

    public static boolean isAllEVehicleInv(String type) { return "83xdp".equals(type) || "84xdp".equals(type); }

    public static boolean isAllEPaperVehicleInvoice(String type) { return "83xdp".equals(type); }

    public static boolean isAllEPapperUsedCarInvoice(String type) { return "85xdp".equals(type); }

    public static boolean isAllEVehicleOrAllEUsedCar(String type) { return isAllEVehicleInv(type) || isUsedCarInvoice(type); }

    public static List<String> getAllEInvoiceType() { return ALL_E; }

    public static List<String> getNormalInvoiceType() { return NORMAL; }

    public static List<String> getSpecialInvoiceType() { return SPECIAL; }

    public static List<String> getPaperInvoiceType() { return PAPER; }

    public static List<String> getEtcInvoiceType() { return ETC; }

    /** Types a red invoice can be issued in, for a drop-down: description -> code. */
    public static Map<String, String> getRedInvoiceType() {
        Map<String, String> map = new LinkedHashMap<>();
        for (InvoiceType t : InvoiceType.values()) map.put(t.getDescription(), t.getTypeCode());
        return map;
    }

    public static boolean isRed(String issueType) { return IssueType.RED_INVOICE.getTypeCode().equals(issueType); }

    /** A red tax-control special invoice, issued against a red information table. */
    public static boolean isRedInfoInvoice(String issueType, String invoiceType) { return isRed(issueType) && isSpecialInvoice(invoiceType); }

    /** A red fully-electronic invoice, issued against a red confirm bill. */
    public static boolean isRedConfirmInvoice(String issueType, String invoiceType) { return isRed(issueType) && isAllEInvoice(invoiceType); }

    public static boolean isRedInfo(DynamicObject invoice) { return isRedInfoInvoice(invoice.getString("issuetype"), invoice.getString("invoicetype")); }

    /** Layout from the 8th digit of a 10-digit invoice code. */
    public static FormsType getInvoiceFormsType(String invoiceCode) {
        if (invoiceCode == null || invoiceCode.length() != 10) return FormsType.OTHER;
        switch (invoiceCode.charAt(7)) {
            case '2': return FormsType.TWO;
            case '3': return FormsType.THREE;
            case '5': return FormsType.FIVE;
            case '6': return FormsType.SIX;
            default: return FormsType.OTHER;
        }
    }

    public static QFilter getInvoiceFilter(Object code, Object no) { return getInvoiceFilter(code == null ? null : code.toString(), no == null ? null : no.toString()); }

    /** invoiceno = no, and invoicecode = code when a code is given (fully-electronic invoices have none). */
    public static QFilter getInvoiceFilter(String code, String no) {
        QFilter f = new QFilter("invoiceno", "=", no);
        return StringUtils.isBlank(code) ? f : f.and("invoicecode", "=", code);
    }

    public static String cutRemarkChar(String s, int max) { return s == null || s.length() <= max ? s : s.substring(0, max); }

    public static String cutSpecificationChar(String s, int max) { return cutRemarkChar(s, max); }

    public static boolean isCutRemark(long orgId) { return SystemParameterHelper.getBdmParameterBoolean(orgId, "iscutremark"); }

    public static boolean isCutRemark(Long orgId) { return orgId != null && isCutRemark(orgId.longValue()); }

    public static boolean isCutSpecification(long orgId) { return SystemParameterHelper.getBdmParameterBoolean(orgId, "iscutspecification"); }

    public static boolean isCutSpecification(Long orgId) { return orgId != null && isCutSpecification(orgId.longValue()); }

    /** Whether rows are checked for normal/discount consistency on save (config sim/normalRowCheck, on unless "0"). */
    public static boolean normalRowCheck() { return !"0".equals(ImcConfigUtil.getValue("sim", "normalRowCheck")); }

    /** Marks paper invoices with more items than fit on the form as carrying a list (inventorymark "1"). */
    public static void dealInvoicesListMark(HashMap<Object, Object> marks, List<DynamicObject> invoices) {
        for (DynamicObject inv : invoices) {
            boolean list = isPaperInvoice(inv.getString("invoicetype")) && inv.getDynamicObjectCollection("items").size() > LIST_LIMIT;
            inv.set("inventorymark", list ? "1" : "0");
            marks.put(inv.getPkValue(), inv.get("inventorymark"));
        }
    }

    public static Set<Long> getAllAuthedOrgs() { return new HashSet<>(OrgHelper.getAuthOrgs()); }

    /** Orgs a base data record is shared with: its "useorg" rows in the table t_<entity>_u. */
    public static HashSet<Long> queryUseOrgIds(String table, Object pk) {
        String entity = table.replaceFirst("^t_", "").replaceFirst("_u$", "");
        HashSet<Long> ids = new HashSet<>();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (obj == null) return ids;
        Object use = obj.get("useorg");
        if (use instanceof Iterable) {
            for (Object o : (Iterable<?>) use) ids.add(DynamicObjectUtil.getDynamicObjectLongValue(o instanceof DynamicObject && ((DynamicObject) o).get("fbasedataid") != null ? ((DynamicObject) o).get("fbasedataid") : o));
        }
        return ids;
    }

    /** The nation implied by a buyer's identity document type: mainland ID -> CN, HK/Macao/Taiwan permits -> HK/MO/TW. */
    public static DynamicObject getNation(String cardType, String cardNo) {
        String code;
        if ("201".equals(cardType)) code = "CN";
        else if ("210".equals(cardType) || "227".equals(cardType)) code = cardNo != null && cardNo.startsWith("M") ? "MO" : "HK";
        else if ("213".equals(cardType) || "230".equals(cardType)) code = "TW";
        else return null;
        return BusinessDataServiceHelper.loadSingle("bd_country", "id,number,name", new QFilter("number", "=", code).toArray());
    }
}
