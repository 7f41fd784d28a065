package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): a bill-list hyperlink click handed to list plug-ins; cancelling stops opening the bill. */
public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public String getFieldName() {
        return event.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
