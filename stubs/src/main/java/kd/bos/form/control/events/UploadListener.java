package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of uploads. */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
