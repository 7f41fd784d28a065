package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a button. */
public class Button extends Control {
}
