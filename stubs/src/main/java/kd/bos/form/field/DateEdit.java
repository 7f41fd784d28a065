package kd.bos.form.field;

/** Stand-in of the host platform (kd.bos): a date field. */
public class DateEdit extends FieldEdit {
}
