package kd.bos.schedule.form.event;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): the user clicked a job's entry in the background task list. */
public class ClickEventArgs extends EventObject {
    public ClickEventArgs(Object source) {
        super(source);
    }
}
