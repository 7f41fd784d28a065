/*
 * Keeps an in-memory set of held operation locks, each keyed by entity, bill id and operation. A
 * caller acquires a lock with requireMutexDefaultGroup and must call releaseMutex with the same
 * three values when done; a key that is never released blocks that operation on that bill for the
 * life of the process.
 */
package kd.imc.sim.common.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单据互斥锁：同一单据的同一操作同时只能执行一次
 */
public class ImcMutexLockHelper {

    /**
     * The static concurrent set is shared by every thread in this JVM, and add returns false
     * atomically when the key is already held.
     */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private ImcMutexLockHelper() {
    }

    private static String key(String entity, String billId, String operation) {
        return entity + "_" + billId + "_" + operation;
    }

    /** 申请互斥锁，已被占用时报错 */
    public static void requireMutexDefaultGroup(String entity, String billId, String operation) {
        if (!LOCKS.add(key(entity, billId, operation))) {
            throw new KDBizException(ResManager.loadKDString("单据正在处理中，请稍后再试。", "ImcMutexLockHelper_0", "imc-sim-common"));
        }
    }

    /** 释放互斥锁 */
    public static void releaseMutex(String entity, String billId, String operation) {
        // Removing a key that is not held does nothing.
        LOCKS.remove(key(entity, billId, operation));
    }
}
