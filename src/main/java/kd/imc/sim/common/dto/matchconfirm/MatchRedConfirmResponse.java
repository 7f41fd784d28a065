/*
 * Wraps the result of matching a red document against red confirmation bills in one MatchDTO. The
 * constructor creates it and the final field keeps it, so getDto never returns null and callers
 * fill the same instance in place.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 红字单据匹配红字确认单的结果
 */
public class MatchRedConfirmResponse {

    private final MatchDTO dto;

    public MatchRedConfirmResponse() {
        this.dto = new MatchDTO();
    }

    public MatchDTO getDto() {
        return dto;
    }


    /**
     * 匹配状态（MatchBillConstant.MatchStatusEnum 的编码）与匹配到的红字确认单
     */
    public static class MatchDTO {

        private String matchStatusCode;

        /**
         * Starts as an empty list, so reading it before any match gives no bills rather than null.
         * setRedConfirmBills replaces it with the caller's list, which may be null.
         */
        private List<DynamicObject> redConfirmBills = new ArrayList<>(4);

        public String getMatchStatusCode() {
            return matchStatusCode;
        }

        public void setMatchStatusCode(String matchStatusCode) {
            this.matchStatusCode = matchStatusCode;
        }

        public List<DynamicObject> getRedConfirmBills() {
            return redConfirmBills;
        }

        public void setRedConfirmBills(List<DynamicObject> redConfirmBills) {
            this.redConfirmBills = redConfirmBills;
        }
    }
}
