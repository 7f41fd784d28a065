package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/** Stand-in of the host platform (kd.bos): a file server kept in memory, files keyed by path. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService() {
    }

    /** Stores the content under {@code path} and returns the path. */
    public String upload(String path, InputStream in) {
        try {
            files.put(path, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new KDBizException("file not found: " + path);
        }
        return new ByteArrayInputStream(data);
    }

    public void delete(String path) {
        if (files.remove(path) == null) {
            throw new KDBizException("file not found: " + path);
        }
    }
}
