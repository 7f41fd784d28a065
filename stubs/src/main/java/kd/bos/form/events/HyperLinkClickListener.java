package kd.bos.form.events;

/** Stand-in of the host platform (kd.bos): listener of {@link HyperLinkClickEvent}. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
