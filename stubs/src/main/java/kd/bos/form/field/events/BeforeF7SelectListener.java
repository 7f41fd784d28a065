package kd.bos.form.field.events;

/** Stand-in of the host platform (kd.bos): listener asked before a base-data picker opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
