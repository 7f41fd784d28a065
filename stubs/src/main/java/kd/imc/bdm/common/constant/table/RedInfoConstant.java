package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.List;

/** Replacement of the base-data module (kd.imc.bdm): red information form (sim_red_info) constants. */
public class RedInfoConstant {
    /** infosource values whose red info forms may still be edited (tax-bureau download, manual, batch import, bill input). */
    public static final List<String> INFO_SOURCES_ORG_EDITABLE = Arrays.asList("1", "2", "3", "5");

    /** Who applies for the red information form. */
    public enum ApplicantEnum {
        SALER("0", "销方申请"),
        BUYERDEDUCTED("1", "购方申请已抵扣");

        private final String code;
        private final String name;

        ApplicantEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() { return code; }
        public String getName() { return name; }
    }
}
