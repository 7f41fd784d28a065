/*
 * Chooses how a bill is cut into pending invoices and hands the work to the inherited fill method.
 * Custom amounts split the bill by tax-inclusive total, a positive quantity splits it by entry
 * quantity, and otherwise the amount limit and the per-invoice row cap apply. The row cap is 2000
 * for invoice types that InvoiceUtils treats as all-electronic and 8 for all others.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

/**
 * 单据拆分为发票：自定义价税合计拆分、按数量拆分、按设备限额与最大行数拆分
 */
public class BillSplitHelper extends AbstractBillSplitServiceImpl {

    /** 纸质/税控发票每张最多 8 行，数电发票 2000 行 */
    private static final int PAPER_MAX_ROWS = 8;
    private static final int ALL_E_MAX_ROWS = 2000;

    public static SplitResponseDTO splitBill(SplitRequestDTO request) {
        DynamicObject bill = request.getBill();
        int maxRows = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) ? ALL_E_MAX_ROWS : PAPER_MAX_ROWS;
        List<DynamicObject> invoices;
        List<BigDecimal> amounts = request.getAmounts();
        // The custom-amount split passes 0 as the row limit, so no row cap applies.
        if (amounts != null && !amounts.isEmpty()) {
            // 自定义金额：前 n-1 张为指定价税合计，最后一张为余额
            List<BigDecimal> caps = new ArrayList<>(amounts.subList(0, amounts.size() - 1));
            caps.add(null);
            invoices = fill(bill, "taxamount", caps, 0);
        } else if (request.getNum() != null && request.getNum() > 0) {
            BigDecimal num = BigDecimal.valueOf(request.getNum());
            if (!Boolean.TRUE.equals(request.getFixedNumber())) {
                // 非固定数量：按张数平均分配数量
                BigDecimal total = bill.getDynamicObjectCollection("sim_original_bill_item").stream()
                        .map(i -> i.getBigDecimal("num").abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Example: total 10 with num 4 gives 3 invoices and a per-invoice quantity of
                // 3.33333334, rounded up so that three invoices hold everything.
                int count = total.divide(num, 0, java.math.RoundingMode.CEILING).max(BigDecimal.ONE).intValue();
                // A zero total keeps the requested quantity unchanged.
                if (total.signum() > 0) {
                    num = total.divide(BigDecimal.valueOf(count), 8, java.math.RoundingMode.UP);
                }
            }
            invoices = fill(bill, "num", Collections.singletonList(num), maxRows);
        } else {
            BigDecimal limit = request.getLimitAmount();
            // A missing or non-positive limit means no amount cap, so only the row limit splits
            // the bill.
            invoices = fill(bill, "amount", limit == null || limit.signum() <= 0 ? null : Collections.singletonList(limit), maxRows);
        }
        SplitResponseDTO response = new SplitResponseDTO();
        response.setInvoices(invoices);
        return response;
    }
}
