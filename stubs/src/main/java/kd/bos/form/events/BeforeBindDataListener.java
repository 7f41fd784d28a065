package kd.bos.form.events;

/** Stand-in of the host platform (kd.bos): listener of {@link BeforeBindDataEvent}. */
public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
