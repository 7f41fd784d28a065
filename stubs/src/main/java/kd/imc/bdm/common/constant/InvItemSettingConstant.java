package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): goods-code setting switches, keyed by business type. */
public class InvItemSettingConstant {
    public enum BusTypeEnum {
        ORIGINAL_BILL_IMPORT("originalbillimport");
        private final String value;
        BusTypeEnum(String value) { this.value = value; }
        public String getValue() { return value; }
    }
}
