/*
 * Carries the parameters of one negative bill match run: the bill ids, the merge flags, the two
 * rule ids, the red-flush reason, the organization and the auto-issue flag.
 * NegativeBillMatchService reads the ids and the organization, then clears the ids and serializes
 * the rest to JSON as the batch-process parameter.
 */
package kd.imc.sim.formplugin.bill.matchbill.service;

import java.util.List;

/**
 * 匹配请求参数
 *
 */
public class MatchRequest {

    /**
     * 匹配单据的id集合
     */
    private List<Long> pks;

    /**
     * 是否合并蓝票
     */
    private Boolean isMergeBill;

    /**
     * 是否合并行
     */
    private Boolean isMergeBillDetail;

    /**
     * 匹配红冲确认单规则id
     */
    private Long matchRedConfirmRule;


    /**
     * 匹配规则id
     */
    private Long matchRule;

    /**
     * 冲红原因
     */
    private String redreason;

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 是否自动开票
     */
    private Boolean autoIssue;

    /**
     * The service removes already-matched ids from this list in place, so the list set here must
     * be modifiable.
     */
    public List<Long> getPks() {
        return pks;
    }

    public void setPks(List<Long> pks) {
        this.pks = pks;
    }

    /**
     * The getter drops the "is" prefix, so JSON serialization through getters exposes this value
     * as "mergeBill"; the value may be null because the type is Boolean.
     */
    public Boolean getMergeBill() {
        return isMergeBill;
    }

    public void setMergeBill(Boolean mergeBill) {
        isMergeBill = mergeBill;
    }

    public Boolean getMergeBillDetail() {
        return isMergeBillDetail;
    }

    public void setMergeBillDetail(Boolean mergeBillDetail) {
        isMergeBillDetail = mergeBillDetail;
    }

    public Long getMatchRedConfirmRule() {
        return matchRedConfirmRule;
    }

    public void setMatchRedConfirmRule(Long matchRedConfirmRule) {
        this.matchRedConfirmRule = matchRedConfirmRule;
    }

    public Long getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(Long matchRule) {
        this.matchRule = matchRule;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The match service always sets this to false before serializing, so any value from the caller
     * does not reach the stored parameter.
     */
    public Boolean getAutoIssue() {
        return autoIssue;
    }

    public void setAutoIssue(Boolean autoIssue) {
        this.autoIssue = autoIssue;
    }
}
