package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): issue settings (fieldtolong/pricetolong handling of too-long values). */
public class BdmIssueInvSettingConstant {
    public enum FieldToLongValueEnum {
        TO_LONG_HINT("1"), TO_LONG_SPLIT("2");
        private final String value;
        FieldToLongValueEnum(String value) { this.value = value; }
        public String getValue() { return value; }
    }
}
