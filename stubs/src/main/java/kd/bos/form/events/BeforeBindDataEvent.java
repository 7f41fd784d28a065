package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): raised before a list control binds its data. */
public class BeforeBindDataEvent extends EventObject {
    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
