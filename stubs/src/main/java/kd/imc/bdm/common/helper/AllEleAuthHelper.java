package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * Replacement of the base-data module (kd.imc.bdm): fully-electronic (数电) tax bureau accounts of an enterprise
 * (bdm_einvoice_account: taxno, entry "entryentity" rows account, drawer, isenable, accounttype, isdefault,
 * defaultbusiness, users = comma-separated user ids allowed, blank for all).
 */
public class AllEleAuthHelper {
    public static boolean isElePaper(Object value) { return value != null && "1".equals(value.toString()); }

    public static boolean isElePaper(String value) { return "1".equals(value); }

    /** A paper VAT invoice of an enterprise on a fully-electronic channel is issued as 数电纸票. */
    public static boolean elePaperSetValue(Object taxNo, Object invoiceType) {
        if (taxNo == null || invoiceType == null || !InvoiceUtils.isPaperInvoice(invoiceType.toString())) return false;
        return StringUtils.isNotBlank(EnterpriseHelper.getIssueChannel(taxNo.toString()));
    }

    public static DynamicObject getAccountByTaxNo(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "taxno,epinfo,entryentity", new QFilter("taxno", "=", taxNo).toArray());
    }

    /** True when the user may use the account row: it names no users, or names this one. */
    public static boolean checkUserAuthority(DynamicObject item, long userId) {
        String users = item.getString("users");
        return StringUtils.isBlank(users) || Arrays.asList(users.split("\\s*,\\s*")).contains(String.valueOf(userId));
    }

    private static boolean usable(DynamicObject item) {
        return "1".equals(item.getString("isenable")) && StringUtils.isNotBlank(item.getString("account"))
                && checkUserAuthority(item, RequestContext.get().getCurrUserId());
    }

    /** Default account and the usable accounts: account -> account (or drawer when !ignoreVal). */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject accountObj, boolean ignoreVal) {
        Map<String, String> map = new HashMap<>();
        if (accountObj == null) return Pair.of("", map);
        String def = "";
        for (DynamicObject item : accountObj.getDynamicObjectCollection("entryentity")) {
            if (!usable(item)) continue;
            if ("1".equals(item.getString("isdefault"))) def = item.getString("account");
            map.put(item.getString("account"), ignoreVal ? item.getString("account") : item.getString("drawer"));
        }
        return Pair.of(def, map);
    }

    /** The default usable account; with useFirst the first usable one when none is default; "" when none. */
    public static String getEpDefaultAccount(DynamicObject accountObj, boolean useFirst, boolean onlyDefault) {
        if (accountObj == null) return "";
        String first = "";
        for (DynamicObject item : accountObj.getDynamicObjectCollection("entryentity")) {
            if (!usable(item)) continue;
            if ("1".equals(item.getString("isdefault"))) return item.getString("account");
            if (first.isEmpty()) first = item.getString("account");
        }
        return useFirst && !onlyDefault ? first : "";
    }

    public static String getAccount(String taxNo, boolean useFirst, boolean onlyDefault) { return getEpDefaultAccount(getAccountByTaxNo(taxNo), useFirst, onlyDefault); }

    /** The account to use for the tax number; throws when it has none. */
    public static String getEleAccount(String taxNo, boolean useFirst) {
        String account = getAccount(taxNo, useFirst, false);
        if (StringUtils.isBlank(account)) throw new KDBizException(String.format("税号%s未配置可用的数电账号。", taxNo));
        return account;
    }

    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject item = findItem(taxNo, account);
        return item == null ? "" : item.getString("drawer");
    }

    private static DynamicObject findItem(String taxNo, String account) {
        DynamicObject obj = getAccountByTaxNo(taxNo);
        if (obj == null || account == null) return null;
        for (DynamicObject item : obj.getDynamicObjectCollection("entryentity")) {
            if (account.trim().equals(item.getString("account"))) return item;
        }
        return null;
    }

    /** "" when the account may issue for the tax number, else the reason. */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject item = findItem(taxNo, account);
        if (item == null) return String.format("数电账号%s不存在。", account);
        if (!"1".equals(item.getString("isenable"))) return String.format("数电账号%s未启用。", account);
        if (!checkUserAuthority(item, RequestContext.get().getCurrUserId())) return String.format("当前用户无数电账号%s的使用权限。", account);
        return "";
    }
}
