package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): business types of open-API callbacks. */
public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_OPEN("invoice.open", "开票回调"),
    ALLE_INVOICE_OPEN("alle.invoice.open", "数电开票回调"),
    INVOICE_CANCEL("invoice.cancel", "作废回调"),
    INVOICE_RED("invoice.red", "红冲回调"),
    INVOICE_FILL_IN("invoice.fillin", "回填回调"),
    INVOICE_CANCEL_FILL_IN("invoice.cancelfillin", "取消回填回调");

    private final String code;
    private final String name;

    OpenApiCallbackInterfaceCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
}
