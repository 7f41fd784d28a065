package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform (kd.bos): keeps uploaded or generated files as temporary files and
 * gives a download URL for each, which {@link #getInputStream(String)} reads back until it expires.
 */
public class TempFileCache {
    private static final String PREFIX = "tempfile/download.do?id=";
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Saves the stream under {@code name}; the URL is valid for {@code timeoutSeconds} seconds. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Path file = Files.createTempFile("tempfile-", "-" + Path.of(name).getFileName());
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            files.put(id, file);
            expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PREFIX + id + "&name=" + name;
    }

    /** The content saved under a URL given by {@link #saveAsUrl}; null when unknown or expired. */
    public InputStream getInputStream(String url) {
        String id = url == null ? "" : url.substring(url.indexOf(PREFIX) < 0 ? 0 : url.indexOf(PREFIX) + PREFIX.length());
        id = id.contains("&") ? id.substring(0, id.indexOf('&')) : id;
        Path file = files.get(id);
        if (file == null || expiries.get(id) < System.currentTimeMillis()) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
