package kd.imc.bdm.common.dto.allelespecial;

/** Replacement of the base-data module (kd.imc.bdm): co-buyer row of a bill; here only the identity card types it uses. */
public class BillCoBuyerItemVo {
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
