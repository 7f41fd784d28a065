package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): a client call-back (asked for by addClientCallBack) coming back. */
public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
