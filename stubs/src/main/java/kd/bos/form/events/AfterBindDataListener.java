package kd.bos.form.events;

/** Stand-in of the host platform (kd.bos): listener of {@link AfterBindDataEvent}. */
public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
