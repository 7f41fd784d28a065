/*
 * Pairs each personal ID document type with a three-digit code and a description, and maps a
 * description back to its code by exact comparison in declaration order.
 */
package kd.imc.sim.common.enums;

/**
 * 自然人证件类型
 */
public enum TravelerCardTypeEnum {

    ID_CARD("201", "居民身份证"),
    FOREIGN_PASSPORT("208", "外国护照"),
    HK_MACAO_PERMIT("210", "港澳居民来往内地通行证"),
    TAIWAN_PERMIT("213", "台湾居民来往大陆通行证"),
    FOREIGNER_RESIDENCE("215", "外国人居留证"),
    HK_ID_CARD("219", "香港永久性居民身份证"),
    TAIWAN_ID_CARD("220", "台湾身份证"),
    FOREIGNER_PERMANENT("233", "外国人永久居留身份证（外国人永久居留证）"),
    OTHER("299", "其他个人证件");

    private final String code;

    private final String desc;

    TravelerCardTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * An unknown description gives null.
     */
    public static String getCodeByDesc(String desc) {
        for (TravelerCardTypeEnum value : values()) {
            // A null description compares unequal to every constant and ends at the null return.
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return null;
    }
}
