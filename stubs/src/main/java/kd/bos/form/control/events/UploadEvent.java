package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): files were uploaded through a control (their urls and names). */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final Object[] names;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, Object[] names, String callbackKey) {
        super(source);
        this.urls = urls;
        this.names = names;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
