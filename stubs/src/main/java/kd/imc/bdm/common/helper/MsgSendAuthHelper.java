package kd.imc.bdm.common.helper;

/** Replacement of the base-data module (kd.imc.bdm): whether invoice SMS may be sent; it needs the licence quota, which the licence check always refuses. */
public class MsgSendAuthHelper {
    public static Boolean msgSendAuthByCurrentOrgId() { return ImcLicenseServiceHelper.getInvoiceMsgAuth() > 0; }

    public static boolean authEpInfoByTaxNo(String taxNo) { return taxNo != null && ImcLicenseServiceHelper.getInvoiceMsgAuth() > 0; }
}
