package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform (kd.bos): the fields an operation plug-in asks to be loaded. The
 * stand-in's store always loads whole records, so the list is only collected.
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
