package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Stand-in of the host platform (kd.bos): opening a report form. */
public class ReportShowParameter extends FormShowParameter {
}
