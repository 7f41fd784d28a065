package kd.bos.form.control;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Stand-in of the host platform (kd.bos): an image control that files can be uploaded through. */
public class Image extends Control {
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Files were uploaded here: upload, then afterUpload, to every upload listener. */
    public void upload(Object[] urls, Object[] names) {
        UploadEvent e = new UploadEvent(this, urls, names, key);
        tell(UploadListener.class, l -> l.upload(e));
        tell(UploadListener.class, l -> l.afterUpload(e));
    }
}
