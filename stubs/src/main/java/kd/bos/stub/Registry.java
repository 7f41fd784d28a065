package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in of the host platform: reads the registry ({@code /registry.properties}) that joins each
 * plug-in to the host. Keys: {@code form.<formId>}, {@code list.<listId>}, {@code billform.<listId>},
 * {@code op.<entity>.<opKey>}, {@code validator.<entity>.<opKey>}, {@code report.<formId>}, {@code task.<name>},
 * {@code taskclick.<name>}, {@code mq.<queue>}, {@code table.<t_table>}; values are comma-separated.
 */
public final class Registry {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Registry.class.getResourceAsStream("/registry.properties")) {
            if (in != null) {
                PROPS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("registry.properties unreadable", e);
        }
    }

    private Registry() {
    }

    /** The values registered under {@code kind.name}, in order; empty when none. */
    public static List<String> get(String kind, String name) {
        String v = PROPS.getProperty(kind + "." + name);
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(v.split(","))) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** A new instance of each class registered under {@code kind.name}. */
    public static <T> List<T> create(String kind, String name) {
        List<T> out = new ArrayList<>();
        for (String cls : get(kind, name)) {
            out.add(newInstance(cls));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String cls) {
        try {
            return (T) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create registered class " + cls, e);
        }
    }

    /** All registered names of one kind (for example every queue under {@code mq}). */
    public static List<String> names(String kind) {
        List<String> out = new ArrayList<>();
        for (String k : PROPS.stringPropertyNames()) {
            if (k.startsWith(kind + ".")) {
                out.add(k.substring(kind.length() + 1));
            }
        }
        Collections.sort(out);
        return out;
    }
}
