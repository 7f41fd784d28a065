package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** Stand-in of the host platform (kd.bos): one bill read from an import file: its data (flat keys, "field.id"/"field.number" for base data) and its rows. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
