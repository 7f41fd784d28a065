package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): raised after a list control bound its data. */
public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
