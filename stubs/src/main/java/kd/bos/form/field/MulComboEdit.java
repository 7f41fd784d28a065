package kd.bos.form.field;

/** Stand-in of the host platform (kd.bos): a drop-down field allowing several choices. */
public class MulComboEdit extends ComboEdit {
}
