package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;

/** Replacement of the base-data module (kd.imc.bdm): filters for finding invoices. */
public class InvoiceQueryUtil {
    /** invoiceno = no, plus invoicecode = code when a code is given. */
    public static QFilter getInvoiceByCodeAndNo(String code, String no) { return InvoiceUtils.getInvoiceFilter(code, no); }
}
