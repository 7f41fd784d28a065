package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in of the host platform (kd.bos): the control of a field of the form's data. */
public class FieldEdit extends Control {
    /** Enables or disables this field in the given entry rows (the whole field when no row is given). */
    public void setEnable(String entryKey, boolean enable, int... rows) {
        if (rows.length == 0) {
            setEnable(enable);
        }
        for (int r : rows) {
            state.put("enable." + r, enable);
        }
    }

    public void setMustInput(Boolean mustInput) {
        setMustInput(Boolean.TRUE.equals(mustInput));
    }
}
