package kd.bos.logging;

/** Stand-in of the host platform (kd.bos): a logger writing to standard error. */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    /**
     * Always true here, whatever level is configured, so the code it guards always runs; a real
     * platform logger answers by its configured level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), new Object[] {t});
    }

    /** "{}" placeholders take the arguments in order; a trailing Throwable prints its stack trace. */
    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int from = 0;
        int used = 0;
        for (int at; used < args.length && (at = text.indexOf("{}", from)) >= 0; used++) {
            sb.append(text, from, at).append(args[used]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable t = null;
        for (int i = used; i < args.length; i++) {
            if (args[i] instanceof Throwable && i == args.length - 1) {
                t = (Throwable) args[i];
            } else {
                sb.append(' ').append(args[i]);
            }
        }
        System.err.println(level + " [" + name + "] " + sb);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
