package kd.bos.form.control.events;

/** Stand-in of the host platform (kd.bos): listener of clicks on toolbar items. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
