package kd.bos.form.field;

/** Stand-in of the host platform (kd.bos): a text field. */
public class TextEdit extends FieldEdit {
}
