package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): API error codes and messages. */
public enum ApiErrCodeEnum {
    OK("0000", "成功"),
    INVOICE_OPEN_BUYERNAME_CHECK("1101", "购方名称长度不能超过100个字符"),
    INVOICE_OPEN_BUYERID_CHECK("1102", "购方纳税人识别号长度不能超过20个字符"),
    INVOICE_OPEN_BUYERACCOUNTINFO_CHECK("1103", "购方开户行及账号长度不能超过150个字符"),
    INVOICE_OPEN_BUYERTELADD_CHECK("1104", "购方地址及电话长度不能超过120个字符"),
    INVOICE_OPEN_BUYERPROPERTY_CHECK("1105", "购方为个人时不能开具专用发票"),
    INVOICE_OPEN_GOODUNIT("1106", "计量单位长度不能超过22个字节"),
    INVOICE_OPEN_SPECIFICATION("1107", "规格型号长度不能超过40个字节"),
    INVOICE_OPEN_SPECIFICATION1("1108", "规格型号长度不能超过150个字符"),
    INVOICE_OPEN_GOODNAMELENGTH("1109", "商品名称长度不能超过100个字符"),
    INVOICE_OPEN_GOODNAMEISGBK("1110", "商品名称长度超限"),
    VEHICLE_INVOICE_PRINT_NO_INVOICE("1201", "未找到需要打印的机动车发票");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() { return code; }
    public String getMsg() { return msg; }
}
