package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

/** Replacement of the base-data module (kd.imc.bdm): pausing and resuming the value-change reactions of an invoicing bill page. */
public class OriginalBillHelper {
    public static void noReact(IFormView view) { view.getModel().beginInit(); }

    public static void react(IFormView view) { view.getModel().endInit(); }
}
