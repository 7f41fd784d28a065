package kd.bos.form;

/** Stand-in of the host platform (kd.bos): the kind of a message box. */
public enum MessageTypes {
    Default, Commit
}
