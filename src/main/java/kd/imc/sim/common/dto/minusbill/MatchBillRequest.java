/*
 * Groups the inputs for matching negative bills: original bills still unmatched, original bills
 * already matched, the match or merge bills, the relation records and an array of
 * bill-to-match-bill relation objects. Each setter keeps the caller's list or array itself, so
 * later changes to it are visible here. Every field is null until set.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 负数单据匹配：待匹配单据与已有匹配关系
 */
public class MatchBillRequest {

    private List<DynamicObject> noMatchOriginalBills;

    private List<DynamicObject> matchOriginalBills;

    private List<DynamicObject> matchBillsOrMergeBills;

    private List<BillRelationDTO> relations;

    /**
     * An array rather than a List, unlike the other collections here; its elements can still be
     * replaced in place through the returned reference.
     */
    private DynamicObject[] bill2MatchBillRelation;

    public List<DynamicObject> getNoMatchOriginalBills() {
        return noMatchOriginalBills;
    }

    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) {
        this.noMatchOriginalBills = noMatchOriginalBills;
    }

    public List<DynamicObject> getMatchOriginalBills() {
        return matchOriginalBills;
    }

    public void setMatchOriginalBills(List<DynamicObject> matchOriginalBills) {
        this.matchOriginalBills = matchOriginalBills;
    }

    public List<DynamicObject> getMatchBillsOrMergeBills() {
        return matchBillsOrMergeBills;
    }

    public void setMatchBillsOrMergeBills(List<DynamicObject> matchBillsOrMergeBills) {
        this.matchBillsOrMergeBills = matchBillsOrMergeBills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public DynamicObject[] getBill2MatchBillRelation() {
        return bill2MatchBillRelation;
    }

    public void setBill2MatchBillRelation(DynamicObject[] bill2MatchBillRelation) {
        this.bill2MatchBillRelation = bill2MatchBillRelation;
    }
}
