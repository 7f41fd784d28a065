package kd.bos.logging;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
