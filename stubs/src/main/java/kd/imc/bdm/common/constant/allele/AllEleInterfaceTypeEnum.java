package kd.imc.bdm.common.constant.allele;

/** Replacement of the base-data module (kd.imc.bdm): fully-electronic tax platform interfaces (request paths). */
public enum AllEleInterfaceTypeEnum {
    ISSUE_INVOICE("/allele/invoice/issue"),
    RED_CONFIRM_BILL_APPLY("/allele/redconfirm/apply"),
    RED_CONFIRM_BILL_REVOKE("/allele/redconfirm/revoke"),
    RED_CONFIRM_BILL_QUERY("/allele/redconfirm/query"),
    RED_CONFIRM_BILL_DETAIL_QUERY("/allele/redconfirm/detail"),
    PAGE_QUERY_INVOICE_BODY("/allele/invoice/pagequerybody"),
    QUERY_CREDIT_QUOTA("/allele/creditquota/query"),
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("/allele/motorvehicle/query");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() { return requestPath; }
}
