/*
 * Lists taxation methods with string codes 0 to 5 and descriptions.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式
 */
public enum TaxedTypeEnum {

    normal("0", "普通征税"),
    subtract("1", "减按计增"),
    deduction("2", "差额征税"),
    all_e_reduced_tax("3", "减按征税"),
    all_e_deduction_full("4", "差额征税-全额开票"),
    all_e_deduction("5", "差额征税-差额开票");

    private final String value;

    private final String desc;

    TaxedTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 是否数电差额征税（全额开票或差额开票）
     */
    public static boolean alleTaxedTypeDeduction(String value) {
        // True only for codes "4" and "5", the two digital difference-taxation ways; "2" is not
        // included.
        return all_e_deduction.value.equals(value) || all_e_deduction_full.value.equals(value);
    }
}
