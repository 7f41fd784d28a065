package kd.imc.bdm.common.dto.allelespecial;

/** Replacement of the base-data module (kd.imc.bdm): co-buyer row of a bill, and the identity card types it uses. */
public class BillCoBuyerItemVo {
    private String coBuyer;
    private String cardType;
    private String cardNo;

    public String getCoBuyer() { return coBuyer; }
    public void setCoBuyer(String coBuyer) { this.coBuyer = coBuyer; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }

    /** Identity card types (tax bureau codes). */
    public enum CoBuyerTypeEnum {
        ID_CARD("201", "居民身份证"),
        PASSPORT("227", "中国护照"),
        HK_MACAO_PASS("210", "港澳居民来往内地通行证"),
        TAIWAN_PASS("213", "台湾居民来往大陆通行证"),
        FOREIGN_PASSPORT("208", "外国护照"),
        OTHER("299", "其他个人证件");

        private final String code;
        private final String name;

        CoBuyerTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() { return code; }
        public String getName() { return name; }

        /** Name of a card type code; the code itself when unknown. */
        public static String formatNameByCode(String code) {
            for (CoBuyerTypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e.name;
                }
            }
            return code;
        }
    }
}
