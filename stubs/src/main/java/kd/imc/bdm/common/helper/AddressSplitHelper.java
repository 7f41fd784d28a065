package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/** Replacement of the base-data module (kd.imc.bdm): splits "address phone" and "bank account" text into their two parts. */
public class AddressSplitHelper {
    private static final Pattern TAIL_PHONE = Pattern.compile("^(.*?)[\\s,，]*((?:\\(?\\d{3,4}\\)?-?)?\\d{7,8}(?:-\\d{1,6})?|1\\d{10})\\s*$");
    private static final Pattern TAIL_ACCOUNT = Pattern.compile("^(.*?)[\\s,，]*(\\d[\\d-]{5,}\\d)\\s*$");

    private static Pair<String, String> split(String text, Pattern p) {
        if (text == null) return Pair.of("", "");
        Matcher m = p.matcher(text.trim());
        return m.matches() ? Pair.of(m.group(1).trim(), m.group(2).trim()) : Pair.of(text.trim(), "");
    }

    /** Address and phone number (the trailing number). */
    public static Pair<String, String> splitAddressAndTel(String text) { return split(text, TAIL_PHONE); }

    /** Bank name and account number (the trailing digits). */
    public static Pair<String, String> splitBankAndName(String text) { return split(text, TAIL_ACCOUNT); }
}
