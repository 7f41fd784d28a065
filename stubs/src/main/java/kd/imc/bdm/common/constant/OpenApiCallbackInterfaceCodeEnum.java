package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): business types of open-API callbacks. */
public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_OPEN("invoice.open"),
    ALLE_INVOICE_OPEN("alle.invoice.open"),
    INVOICE_CANCEL("invoice.cancel"),
    INVOICE_RED("invoice.red"),
    INVOICE_FILL_IN("invoice.fillin"),
    INVOICE_CANCEL_FILL_IN("invoice.cancelfillin");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() { return code; }
}
