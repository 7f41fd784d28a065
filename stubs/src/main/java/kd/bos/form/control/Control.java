package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** Stand-in of the host platform (kd.bos): a control of a form, found by key; keeps its state (visible, enabled, text...) and listeners. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final Map<String, Object> state = new LinkedHashMap<>();
    protected final List<Object> listeners = new ArrayList<>();
    private final List<Object> clickListeners = new ArrayList<>();
    private final List<Object> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** What the control shows: visible, enable, text, url, value... as set by the plug-ins. */
    public Map<String, Object> getState() {
        return state;
    }

    public void setVisible(boolean visible) {
        state.put("visible", visible);
    }

    public boolean isVisible() {
        return !Boolean.FALSE.equals(state.get("visible"));
    }

    public void setEnable(boolean enable) {
        state.put("enable", enable);
    }

    public boolean isEnable() {
        return !Boolean.FALSE.equals(state.get("enable"));
    }

    public void setCaption(LocaleString caption) {
        state.put("caption", String.valueOf(caption));
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The registered listeners of one kind (click and item-click listeners as registered for that kind). */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> out = new ArrayList<>();
        List<Object> from = kind == ClickListener.class ? clickListeners : kind == ItemClickListener.class ? itemClickListeners : listeners;
        for (Object l : new ArrayList<>(from)) {
            if (kind.isInstance(l) && !out.contains(l)) {
                out.add(kind.cast(l));
            }
        }
        return out;
    }

    /** Tells every registered listener of one kind of an event. */
    protected <T> void tell(Class<T> kind, Consumer<T> event) {
        listeners(kind).forEach(event);
    }

    /** A click: beforeClick to every click listener, then click unless one cancelled; false when cancelled. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        tell(ClickListener.class, l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new ClickEvent(this);
        tell(ClickListener.class, l -> l.click(e));
        return true;
    }

    /** A click on item {@code itemKey} of this toolbar; false when a beforeItemClick cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        tell(ItemClickListener.class, l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        tell(ItemClickListener.class, l -> l.itemClick(e));
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key + (state.isEmpty() ? "" : " " + state);
    }
}
