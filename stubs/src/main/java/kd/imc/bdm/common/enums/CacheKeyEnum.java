package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): configuration entries (type, key, default value). */
public enum CacheKeyEnum {
    SIM_ORIGINAL_BILL_SAVE_LIMIT("sim_original_bill", "save_limit", "1000"),
    SIM_ORIGINAL_BILL_SUB_LIMIT("sim_original_bill", "submit_limit", "1000"),
    SIM_ORIGINAL_BILL_AUTH_LIMIT("sim_original_bill", "audit_limit", "1000"),
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_original_bill", "replace_special_characters", ""),
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_vatinvoice", "systemsource_from_buyer_red_info", "0"),
    BDM_AUTO_TASK_CLASS("bdm_auto_task_class", "", "");

    private final String configType;
    private final String configKey;
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() { return configType; }
    public String getConfigKey() { return configKey; }
    /** Value used when the configuration holds none. */
    public String getDefaultValue() { return defaultValue; }
}
