package kd.bos.form;

/** Stand-in of the host platform (kd.bos): the look of a confirm box. */
public enum ConfirmTypes {
    Default, Save, Delete, Fail
}
