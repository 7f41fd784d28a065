/*
 * Reads how many records the hosted-invoice sync task fetches per query, with 500 as the fallback.
 */
package kd.imc.sim.formplugin.issuing.task;

import org.apache.commons.lang3.math.NumberUtils;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 托管发票同步任务：每次执行处理的数据量
 */
public class SyncTGInvoiceTask {

    /** 每次查询的默认条数 */
    public static final int DEFAULT_QUERY_COUNT = 500;

    private SyncTGInvoiceTask() {
    }

    /** 每次查询条数：参数 SyncTGInvoiceTask.querycount，未配置或不合法时为 500 */
    public static int getQueryCount() {
        // toInt returns the default when the setting is missing or not numeric.
        int count = NumberUtils.toInt(ImcConfigUtil.getValue("SyncTGInvoiceTask", "querycount"), DEFAULT_QUERY_COUNT);
        // Zero or a negative value also falls back; for example, "-5" gives 500.
        return count > 0 ? count : DEFAULT_QUERY_COUNT;
    }
}
