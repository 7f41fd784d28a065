package kd.imc.bdm.common.constant.invoice;

/** Replacement of the base-data module (kd.imc.bdm): reduced-tax kinds of an invoice. */
public enum ReductionTaxTypeEnum {
    ONE_PERCENT("01", "小规模纳税人1%征收率"),
    REDUCTION_TWO_PERCENT("02", "减按2%征收"),
    REDUCTION_ONE_POINT_FIVE("03", "减按1.5%征收");

    private final String code;
    private final String description;

    ReductionTaxTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Code of a description; "" when blank or unknown. */
    public static String getCodeByDesc(String desc) {
        for (ReductionTaxTypeEnum e : values()) {
            if (e.description.equals(desc == null ? null : desc.trim())) {
                return e.code;
            }
        }
        return "";
    }
}
