package kd.bos.form.field.events;

/** Stand-in of the host platform (kd.bos): listener told after rows were picked in a base-data picker. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
