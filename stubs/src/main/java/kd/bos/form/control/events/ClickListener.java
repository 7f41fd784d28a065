package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): listener of clicks on a button or field control. */
public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
