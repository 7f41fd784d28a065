package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the host platform (kd.bos): the messages of an import, by start row, and how many rows failed. */
public class ImportLogger {
    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, r -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger log(Integer rowIndex, Throwable error) {
        return log(rowIndex, String.valueOf(error.getMessage() == null ? error : error.getMessage()));
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }
}
