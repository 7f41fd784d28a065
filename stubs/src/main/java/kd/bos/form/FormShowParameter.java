package kd.bos.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

/** Stand-in of the host platform (kd.bos): what a form is opened with: form id, custom parameters, open style, close call-back, page ids, status. */
public class FormShowParameter {
    private static final AtomicLong PAGES = new AtomicLong();
    private String formId;
    private String caption;
    private String pageId = "page" + PAGES.incrementAndGet();
    private String parentFormId;
    private String appId;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The custom parameters as the page receives them: records come as JSON objects, lists and arrays as JSON arrays. */
    public Map<String, Object> getCustomParams() {
        for (Map.Entry<String, Object> e : customParams.entrySet()) {
            Object v = getCustomParam(e.getKey());
            if (v != e.getValue()) {
                e.setValue(v);
            }
        }
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** A custom parameter as the page receives it: a record comes as a JSON object of its values, lists and arrays as JSON arrays. */
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        Object v = customParams.get(key);
        if (v instanceof Collection && !(v instanceof com.alibaba.fastjson.JSONArray) || v instanceof Object[] || v instanceof DynamicObject) {
            v = SerializationUtils.plain(v);
        }
        return (T) v;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
