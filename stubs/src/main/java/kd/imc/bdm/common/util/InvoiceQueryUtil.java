package kd.imc.bdm.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/** Replacement of the base-data module (kd.imc.bdm): filters for finding invoices. */
public class InvoiceQueryUtil {
    /** invoiceno = no, plus invoicecode = code when a code is given. */
    public static QFilter getInvoiceByCodeAndNo(String code, String no) {
        QFilter f = new QFilter("invoiceno", "=", no);
        return StringUtils.isBlank(code) ? f : f.and(new QFilter("invoicecode", "=", code));
    }
}
