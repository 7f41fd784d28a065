package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): enable flag of base data. */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String status;

    EnableStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() { return status; }
}
