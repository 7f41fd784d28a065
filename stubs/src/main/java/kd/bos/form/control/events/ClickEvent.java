package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): a click on a control. */
public class ClickEvent extends EventObject {
    public ClickEvent(Object source) {
        super(source);
    }
}
