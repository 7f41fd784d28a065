/*
 * Keeps operation locks on bill numbers in a static in-memory map, keyed by organisation and bill
 * number, with the owner's lock value as the entry. Acquiring runs one synchronized
 * check-then-take pass. Release removes only the entries still owned by the given lock value,
 * either per bill or per batch value.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单据操作锁：同一组织下的单据编号同一时刻只能被一个操作（以锁值区分）占用
 */
public class BillOperationLockUtil {

    /** 组织+单据编号 -> 锁值 */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private BillOperationLockUtil() {
    }

    private static String key(Object orgId, Object billNo) {
        // orgId enters the key as text, so the String orgId used on release must be the decimal
        // form of the long used on acquire, for example 100 and "100".
        return "sim_bill_lock_" + orgId + "_" + billNo;
    }

    private static synchronized void lock(Collection<?> billNos, Object orgId, String lockVal, boolean check) {
        List<String> taken = new ArrayList<>();
        for (Object billNo : billNos) {
            String holder = LOCKS.get(key(orgId, billNo));
            // An entry held by the same lock value is taken again, so relocking by the same
            // operation does not fail.
            if (holder != null && !holder.equals(lockVal)) {
                if (check) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%s正在操作中，请稍后再试。",
                            "BillOperationLockUtil_0", "imc-sim-common"), billNo));
                }
                continue;
            }
            taken.add(key(orgId, billNo));
        }
        // Entries are written only after every bill has been checked, so with check on, one
        // conflict leaves none of the bills locked.
        for (String k : taken) {
            LOCKS.put(k, lockVal);
        }
    }

    /**
     * 对单据加操作锁
     *
     * @param check   为 false 时只锁未被占用的单据，否则（含为空）有单据被其他操作占用即报错
     * @param lockVal 本次操作的锁值，释放时使用
     */
    public static void getBillsLock(List<String> billNos, Boolean check, long orgId, String lockVal) {
        // A null check counts as true.
        lock(billNos, orgId, lockVal, !Boolean.FALSE.equals(check));
    }

    /** 释放本次操作加的锁 */
    public static synchronized void unOperationLook(String orgId, List<String> billNos, String lockVal) {
        if (billNos == null) {
            return;
        }
        for (String billNo : billNos) {
            // The two-argument remove drops an entry only if its value equals lockVal, leaving
            // other operations' locks in place.
            LOCKS.remove(key(orgId, billNo), lockVal);
        }
    }

    /** 以批次号为锁值对单据加锁，有单据被占用即报错 */
    public static void getBillsDbLock(String batchNumber, List<?> billNos, long orgId) {
        lock(billNos, orgId, batchNumber, true);
    }

    /** 释放批次号加的全部锁 */
    public static void releaseDbLock(String batchNumber) {
        // Drops every entry that holds this batch number, across all organisations.
        LOCKS.values().removeIf(batchNumber::equals);
    }
}
