package kd.imc.bdm.lqpt.service;

import java.util.Date;

import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): takes invoice numbers from the tax platform (the in-process OuterServers). */
public class InvoiceNoService {
    /** A new invoice number for the seller on the issue date; blank tax number gets none. */
    public String getInvoiceNo(String sellerTaxNo, Date issueTime) {
        if (sellerTaxNo == null || sellerTaxNo.trim().isEmpty()) return null;
        return OuterServers.nextNumber(issueTime);
    }
}
