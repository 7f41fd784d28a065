package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of {@link RowClickEvent}. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
