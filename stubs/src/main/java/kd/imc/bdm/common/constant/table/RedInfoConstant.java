package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.List;

/** Replacement of the base-data module (kd.imc.bdm): red information form (sim_red_info) constants. */
public class RedInfoConstant {
    /** infosource values whose red info forms may still be edited (tax-bureau download, manual, batch import, bill input). */
    public static final List<String> INFO_SOURCES_ORG_EDITABLE = Arrays.asList("1", "2", "3", "5");

    /**
     * Who applies for the red information form: the codes of the red confirmation bill's applicant ("2" seller, "1" buyer),
     * which the vehicle red dialog hands to that bill and the original bill takes from it.
     */
    public enum ApplicantEnum {
        SALER("2"),
        BUYERDEDUCTED("1");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() { return code; }
    }
}
