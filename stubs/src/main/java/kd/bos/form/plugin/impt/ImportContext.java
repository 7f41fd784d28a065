package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host platform (kd.bos): what an import runs with: the bill entity and the options chosen (for example "importtype"). */
public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
