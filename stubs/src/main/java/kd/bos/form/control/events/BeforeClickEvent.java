package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): raised before a click is handled; cancelling stops it. */
public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
