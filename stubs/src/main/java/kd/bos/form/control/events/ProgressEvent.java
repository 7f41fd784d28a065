package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform (kd.bos): a progress bar asks how far the work is. */
public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
