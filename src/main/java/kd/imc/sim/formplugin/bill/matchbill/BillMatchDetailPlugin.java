/*
 * Makes match batch numbers: the PP prefix followed by a batch serial number.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import kd.imc.bdm.common.util.UUID;

/**
 * 匹配单明细
 */
public class BillMatchDetailPlugin {

    /**
     * 生成匹配批次号：PP + 批次流水号
     */
    public static String createMatchBatch() {
        return "PP" + UUID.getBatchNumber();
    }
}
