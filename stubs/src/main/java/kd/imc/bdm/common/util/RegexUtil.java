package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/** Replacement of the base-data module (kd.imc.bdm): format checks by regular expression. */
public class RegexUtil {
    private static final Pattern TAX_NO = Pattern.compile("^[0-9A-Z]{15}$|^[0-9A-Z]{17}$|^[0-9A-Z]{18}$|^[0-9A-Z]{20}$");

    public static boolean isEmail(String s) { return StringUtils.isEmail(s); }

    public static boolean isMobile(String s) { return StringUtils.isPhoneNumberValid(s); }

    /** A taxpayer number: 15, 17, 18 or 20 digits/upper-case letters; blank passes when allowBlank. */
    public static boolean isNsrsbh(String s, boolean allowBlank) {
        if (s == null || s.trim().isEmpty()) return allowBlank;
        return TAX_NO.matcher(s.trim()).matches();
    }
}
