package kd.imc.bdm.common.helper;

/**
 * Replacement of the base-data module (kd.imc.bdm): the licence check of the invoicing apps. The licence stays in force:
 * this replacement holds no licence, so it always refuses (no SMS quota).
 */
public class ImcLicenseServiceHelper {
    /** SMS sending quota granted by the licence: always 0 (refused). */
    public static int getInvoiceMsgAuth() { return 0; }
}
