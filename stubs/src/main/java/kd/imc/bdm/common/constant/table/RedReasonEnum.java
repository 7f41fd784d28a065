package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): red-flush reasons. */
public enum RedReasonEnum {
    INVOICE_ERR("01", "开票有误"),
    SALES_RETURN("02", "销货退回"),
    SERVICE_CUT("03", "服务中止"),
    SALES_DISCOUNTS("04", "销售折让");

    private final String typeCode;
    private final String descreption;

    RedReasonEnum(String typeCode, String descreption) {
        this.typeCode = typeCode;
        this.descreption = descreption;
    }

    public String getTypeCode() { return typeCode; }

    /** Code of a reason text; null when unknown. */
    public static String getTypeCodeByDescreption(String text) {
        for (RedReasonEnum r : values()) {
            if (r.descreption.equals(text == null ? null : text.trim())) {
                return r.typeCode;
            }
        }
        return null;
    }
}
