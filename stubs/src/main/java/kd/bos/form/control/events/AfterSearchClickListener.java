package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of the search button of a filter panel. */
public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
