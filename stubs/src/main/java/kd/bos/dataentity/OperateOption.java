package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host platform (kd.bos): named text variables handed to an operation and its plug-ins. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value; null when it is not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
