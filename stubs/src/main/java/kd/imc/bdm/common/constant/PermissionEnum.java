package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): licensed service groups. */
public enum PermissionEnum {
    ISSUE_INVOICE_SERVICE("1");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    public String getPermissionNo() { return permissionNo; }
}
