package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of {@link FilterContainerInitEvent}. */
public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
