package kd.bos.form;

/** Stand-in of the host platform (kd.bos): where a shown form opens. */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewWindow
}
