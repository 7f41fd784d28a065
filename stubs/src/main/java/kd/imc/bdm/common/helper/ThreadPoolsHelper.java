package kd.imc.bdm.common.helper;

import java.util.concurrent.Executor;

/** Replacement of the base-data module (kd.imc.bdm): the named thread pools; in this replacement each runs the work at once in the calling thread. */
public class ThreadPoolsHelper {
    public static final Executor invokeRimSaveInvoiceThreadPool = Runnable::run;
    public static final Executor redConfirmDownloadThreadPool = Runnable::run;
    public static final Executor redConfirmUpdateThreadPool = Runnable::run;
}
