package kd.bos.form;

/** Stand-in of the host platform (kd.bos): the buttons a message box offers. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
