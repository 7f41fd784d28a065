package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of {@link ProgressEvent}. */
public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
