/*
 * Passes invoice code and number filter building straight to InvoiceUtils.getInvoiceFilter.
 */
package kd.imc.sim.common.utils;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    private InvoiceQFilterUtil() {
    }

    /** 按发票号码（及非空的发票代码）查询；数电发票没有发票代码 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }
}
