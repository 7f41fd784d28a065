package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of {@link TabSelectEvent}. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
