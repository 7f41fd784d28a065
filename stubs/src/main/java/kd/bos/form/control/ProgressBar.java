package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** Stand-in of the host platform (kd.bos): a progress bar; while started it asks its listeners for the progress. */
public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        state.put("percent", percent);
    }

    public int getPercent() {
        Object p = state.get("percent");
        return p == null ? 0 : (Integer) p;
    }

    /** Starts the bar: asks the listeners for the progress until it reaches 100 or stops moving. */
    public void start() {
        state.put("started", true);
        int last = -1;
        while (getPercent() < 100 && getPercent() != last) {
            last = getPercent();
            ProgressEvent e = new ProgressEvent(this, last);
            tell(ProgresssListener.class, l -> l.onProgress(e));
            setPercent(e.getProgress());
        }
    }

    public void stop() {
        state.put("started", false);
    }
}
