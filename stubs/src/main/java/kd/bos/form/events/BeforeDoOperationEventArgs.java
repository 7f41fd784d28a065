package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): raised before a form runs an operation; cancelling stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
