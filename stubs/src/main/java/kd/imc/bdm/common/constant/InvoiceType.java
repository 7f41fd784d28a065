package kd.imc.bdm.common.constant;

import org.apache.commons.lang3.StringUtils;

/** Replacement of the base-data module (kd.imc.bdm): invoice types (code, tax-device code, description). */
public enum InvoiceType {
    PAPER_SPECIAL_INVOICE("004", "0", "增值税纸质专用发票", true),
    PAPER_NOMAL_INVOICE("007", "2", "增值税纸质普通发票", true),
    PAPER_VOLUME_INVOICE("025", "41", "增值税普通发票（卷票）", true),
    ELECTRICAL_NORMAL_INVOICE("026", "51", "电子发票（普通发票）", true),
    ELECTRICAL_SPECIAL_INVOICE("028", "52", "电子发票（增值税专用发票）", true),
    PAPER_VEHICLE_INVOICE("036", "12", "机动车销售统一发票", true),
    ALL_E_SPECIAL("08xdp", "08xdp", "数电发票（增值税专用发票）", false),
    ALL_E_NORMAL("10xdp", "10xdp", "数电发票（普通发票）", false),
    ALL_E_VEHICLE_NORMAL("83xdp", "83xdp", "机动车销售统一发票(数电纸票)", false),
    ALL_E_VEHICLE_NORMAL_ELE("84xdp", "84xdp", "机动车销售统一发票(数电电票)", false),
    ALL_E_PAPER_USED_CAR("85xdp", "85xdp", "二手车销售统一发票(数电纸票)", false),
    ALL_E_PAPER_USED_CAR_ELE("86xdp", "86xdp", "二手车销售统一发票(数电电票)", false);

    /** Codes of all vehicle and used-car invoice types. */
    public static final String[] VehicleTypeCodes = {"036", "83xdp", "84xdp", "85xdp", "86xdp"};

    private final String typeCode;
    private final String typeCodeHx;
    private final String description;
    private final boolean taxInvoice;

    InvoiceType(String typeCode, String typeCodeHx, String description, boolean taxInvoice) {
        this.typeCode = typeCode;
        this.typeCodeHx = typeCodeHx;
        this.description = description;
        this.taxInvoice = taxInvoice;
    }

    public String getTypeCode() { return typeCode; }
    public String getTypeCodeHx() { return typeCodeHx; }
    public String getDescription() { return description; }

    public static InvoiceType of(String code) {
        for (InvoiceType t : values()) {
            if (t.typeCode.equals(code)) {
                return t;
            }
        }
        return null;
    }

    /** Description of a type code; "" for an unknown code. */
    public static String getDescription(String code) {
        InvoiceType t = of(code);
        return t == null ? "" : t.description;
    }

    public static String getInvoiceDescription(String code) {
        return getDescription(code);
    }

    /** Tax-device code of a type code; the code itself when it has none. */
    public static String getTypeCodeHx(String code) {
        InvoiceType t = of(code);
        return t == null ? code : t.typeCodeHx;
    }

    /** Type code of a description (or of a code given as is); null when unknown. */
    public static String getCodeByDesc(String desc) {
        if (StringUtils.isBlank(desc)) {
            return null;
        }
        for (InvoiceType t : values()) {
            if (t.description.equals(desc.trim()) || t.typeCode.equals(desc.trim())) {
                return t.typeCode;
            }
        }
        return null;
    }

    /** Whether the type (code or description) is a tax-control (non fully-electronic) invoice. */
    public static boolean checkIsTaxInvoice(String typeOrDesc) {
        InvoiceType t = of(getCodeByDesc(typeOrDesc));
        return t != null && t.taxInvoice;
    }
}
