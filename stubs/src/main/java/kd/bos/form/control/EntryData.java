package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

/** Stand-in of the host platform (kd.bos): what an entry grid shows: row count, first row, page size. */
public class EntryData {
    private final JSONObject data = new JSONObject();

    public EntryData(int rowCount) {
        data.put("rowcount", rowCount);
        data.put("startindex", 0);
        data.put("pagesize", Math.max(rowCount, 1));
    }

    public JSONObject getData() {
        return data;
    }
}
