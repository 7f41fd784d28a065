/*
 * Pairs each insurance type with a two-digit code and a description, and maps a description back
 * to its code with a linear scan over values().
 */
package kd.imc.sim.common.enums;

/**
 * 医疗服务发票医保类型
 */
public enum MedicalInsuranceTypeEnum {

    EMPLOYEE("01", "职工基本医疗保险"),
    RESIDENT("02", "城乡居民基本医疗保险"),
    RURAL_COOPERATIVE("03", "新型农村合作医疗"),
    OTHER("99", "其他");

    private final String code;

    private final String desc;

    MedicalInsuranceTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * An unknown description gives null.
     */
    public static String getCodeByDesc(String desc) {
        for (MedicalInsuranceTypeEnum value : values()) {
            // Exact string equality; desc is never null, so a null argument fails every comparison
            // and reaches the null return.
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return null;
    }
}
