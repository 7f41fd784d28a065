package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform (kd.bos): the CSRF token of each session, made on first ask. */
public final class SessionManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        return TOKENS.computeIfAbsent(String.valueOf(globalSessionId), k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
