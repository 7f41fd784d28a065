package kd.bos.bill;

/** Stand-in of the host platform (kd.bos): the status a bill form is shown in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
