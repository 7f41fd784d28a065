package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/** Replacement of the base-data module (kd.imc.bdm): random strings. */
public class RandomString {
    private static final SecureRandom R = new SecureRandom();

    public static String nextString(int len, boolean digits, boolean letters) {
        String chars = (digits ? "0123456789" : "") + (letters || !digits ? "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" : "");
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(R.nextInt(chars.length())));
        return sb.toString();
    }
}
