package kd.imc.bdm.common.invoicecallback.impl;

import java.util.Date;

import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): callbacks of issued invoices. */
public class InvoiceCallBackServiceImpl {
    /** Whether the layout file (OFD or PDF) of the invoice issued on the day with the number is on the invoice file service. */
    public static boolean checkFileExists(Date issueTime, String invoiceNo) {
        return OuterServers.invoiceFile(issueTime, invoiceNo, "ofd") != null || OuterServers.invoiceFile(issueTime, invoiceNo, "pdf") != null;
    }
}
