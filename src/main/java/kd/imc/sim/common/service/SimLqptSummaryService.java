/*
 * Totals the issued invoices of one seller tax number into blue and red counts, amounts and taxes.
 * One query on sim_vatinvoice applies the seller filter together with the caller's range filter.
 * Each returned row is added to the red or the blue running totals, which are then copied into a
 * new SummaryAmount.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.dto.summary.SummaryAmount;

/**
 * 乐企月度汇总：按销方税号统计已开发票中蓝字、红字发票的份数、金额、税额
 */
public class SimLqptSummaryService {

    /**
     * @param epInfo 企业（number 为税号）
     * @param filter 发票范围（开票日期、来源、开票状态）
     */
    public SummaryAmount summaryOneTaxNo(DynamicObject epInfo, QFilter filter) {
        // The enterprise's number field is matched against salertaxno; the caller's filter only
        // narrows the rows further.
        QFilter taxNoFilter = new QFilter("salertaxno", "=", epInfo.getString("number"));
        SummaryAmount summary = new SummaryAmount();
        int blueCount = 0;
        int redCount = 0;
        BigDecimal blueAmount = BigDecimal.ZERO;
        BigDecimal blueTax = BigDecimal.ZERO;
        BigDecimal redAmount = BigDecimal.ZERO;
        BigDecimal redTax = BigDecimal.ZERO;
        for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", "id,issuetype,invoiceamount,totaltax",
                new QFilter[]{taxNoFilter, filter})) {
            // Only issuetype "1" counts as red; any other value, including null, counts as blue.
            // With no rows, both counts are 0 and all sums are ZERO.
            if ("1".equals(invoice.getString("issuetype"))) {
                redCount++;
                redAmount = redAmount.add(invoice.getBigDecimal("invoiceamount"));
                redTax = redTax.add(invoice.getBigDecimal("totaltax"));
            } else {
                blueCount++;
                blueAmount = blueAmount.add(invoice.getBigDecimal("invoiceamount"));
                blueTax = blueTax.add(invoice.getBigDecimal("totaltax"));
            }
        }
        // The lz setters receive the blue totals and the hz setters the red ones.
        summary.setLzfpfs(blueCount);
        summary.setLzfpje(blueAmount);
        summary.setLzfpse(blueTax);
        summary.setHzfpfs(redCount);
        summary.setHzfpje(redAmount);
        summary.setHzfpse(redTax);
        return summary;
    }
}
