/*
 * Creates fixed-size thread pools for parallel work.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class ExecutorServiceHelper {

    private ExecutorServiceHelper() {
    }

    /** 按处理器数创建的固定大小线程池，使用后由调用方关闭 */
    public static ExecutorService newFixedExcecutorService() {
        // There are always at least two threads: one available processor gives 2, eight give 8.
        return Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
    }
}
