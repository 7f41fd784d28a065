package kd.bos.entity.basedata;

import java.util.Map;

/**
 * Stand-in of the host platform (kd.bos): the answer to "which organisations may use these base-data
 * records": per record id, the ids of the organisations it is assigned to; or an error message.
 */
public class AssignQueryResponse {
    private final Map<Object, Object> data;
    private final String errorMsg;

    public AssignQueryResponse(Map<Object, Object> data, String errorMsg) {
        this.data = data;
        this.errorMsg = errorMsg;
    }

    public Map<Object, Object> getData() {
        return data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
