package kd.imc.bdm.common.constant.allele;

/** Replacement of the base-data module (kd.imc.bdm): fully-electronic tax platform interfaces (request paths). */
public enum AllEleInterfaceTypeEnum {
    ISSUE_INVOICE("/allele/invoice/issue", "数电发票开具"),
    RED_CONFIRM_BILL_APPLY("/allele/redconfirm/apply", "红字确认单申请"),
    RED_CONFIRM_BILL_REVOKE("/allele/redconfirm/revoke", "红字确认单撤销"),
    RED_CONFIRM_BILL_QUERY("/allele/redconfirm/query", "红字确认单查询"),
    RED_CONFIRM_BILL_DETAIL_QUERY("/allele/redconfirm/detail", "红字确认单明细查询"),
    PAGE_QUERY_INVOICE_BODY("/allele/invoice/pagequerybody", "分页查询发票"),
    QUERY_CREDIT_QUOTA("/allele/creditquota/query", "授信额度查询"),
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("/allele/motorvehicle/query", "机动车信息查询");

    private final String requestPath;
    private final String name;

    AllEleInterfaceTypeEnum(String requestPath, String name) {
        this.requestPath = requestPath;
        this.name = name;
    }

    public String getRequestPath() { return requestPath; }
    public String getName() { return name; }
}
