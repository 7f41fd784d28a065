package kd.bos.threads;

import kd.bos.context.RequestContext;

/**
 * Stand-in of the host platform (kd.bos): "thread pools" that run the work at once in the calling
 * thread, so the caller sees its result when the call returns. As on a pool thread, an exception of
 * the work is logged and does not reach the caller, and the caller's context is kept.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable work) {
        RequestContext caller = RequestContext.get();
        try {
            work.run();
        } catch (RuntimeException e) {
            System.err.println("ERROR [ThreadPools] task " + name + " failed: " + e);
            e.printStackTrace();
        } finally {
            RequestContext.set(caller);
        }
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable work) {
        executeOnce(name, () -> {
            RequestContext.copyAndSet(RequestContext.get());
            work.run();
        });
    }
}
