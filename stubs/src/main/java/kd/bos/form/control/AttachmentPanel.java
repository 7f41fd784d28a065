package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in of the host platform (kd.bos): a panel holding attached files (one map per file: name, url, size...). */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
