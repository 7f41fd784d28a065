package kd.bos.form.control;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Stand-in of the host platform (kd.bos): a toolbar; its items are clicked and files can be uploaded through it. */
public class Toolbar extends Control {
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Files were uploaded through item {@code itemKey}: upload, then afterUpload, to every upload listener. */
    public void upload(String itemKey, Object[] urls, Object[] names) {
        UploadEvent e = new UploadEvent(this, urls, names, itemKey);
        tell(UploadListener.class, l -> l.upload(e));
        tell(UploadListener.class, l -> l.afterUpload(e));
    }
}
