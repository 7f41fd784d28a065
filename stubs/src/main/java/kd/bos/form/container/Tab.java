package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in of the host platform (kd.bos): a tab container; selecting a page tells the tab-select listeners. */
public class Tab extends Control {
    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Shows page {@code tabKey} and tells the listeners. */
    public void activeTab(String tabKey) {
        state.put("activeTab", tabKey);
        TabSelectEvent e = new TabSelectEvent(this);
        tell(TabSelectListener.class, l -> l.tabSelected(e));
    }

    public String getCurrentTab() {
        return (String) state.get("activeTab");
    }
}
