package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/** Stand-in of the host platform (kd.bos): texts shown to the user; one language, the given text. */
public final class ResManager {
    private ResManager() {
    }

    /** The text itself; with arguments, formatted with them ({@code %s} style). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
