package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * Replacement of the base-data module (kd.imc.bdm): checks of delivery e-mails/phones (each throws MsgException on a bad
 * value) and identity documents (throws KDBizException).
 */
public class InvoiceValidHelper {
    private static final int MAX = 3;

    /** Up to three e-mail addresses separated by ";". */
    public static void checkMultiEmail(String emails) {
        if (StringUtils.isBlank(emails)) return;
        String[] arr = emails.split(";");
        if (arr.length > MAX) throw new MsgException(String.format("交付邮箱最多%d个。", MAX));
        for (String e : arr) if (!RegexUtil.isEmail(e)) throw new MsgException(String.format("交付邮箱“%s”格式不正确。", e));
    }

    /** Up to three mobile numbers separated by ";". */
    public static void checkMultiMobile(String phones) {
        if (StringUtils.isBlank(phones)) return;
        String[] arr = phones.split(";");
        if (arr.length > MAX) throw new MsgException(String.format("交付手机最多%d个。", MAX));
        for (String p : arr) if (!RegexUtil.isMobile(p)) throw new MsgException(String.format("交付手机“%s”格式不正确。", p));
    }

    /** A mainland ID card (type 201) must be 18 characters: 17 digits and a digit or X, with a valid check digit. */
    public static void validateCardNoInfo(String cardType, String cardNo) {
        if (!"201".equals(cardType)) return;
        if (cardNo == null || !cardNo.matches("\\d{17}[\\dXx]")) throw new KDBizException("居民身份证号码格式不正确。");
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (cardNo.charAt(i) - '0') * w[i];
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(cardNo.charAt(17))) throw new KDBizException("居民身份证号码校验位不正确。");
    }
}
