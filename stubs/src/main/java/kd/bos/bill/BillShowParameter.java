package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in of the host platform (kd.bos): opening a bill form on one record (by primary key) or on a new one. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
