package kd.imc.bdm.common.dto.merge;

import kd.imc.bdm.common.dto.BillRelationDTO;

/** Replacement of the base-data module (kd.imc.bdm): result of a bill merge (merged bills, relations, bill numbers). */
public class MergeResponseDTO {
    private java.util.List<kd.bos.dataentity.entity.DynamicObject> bills = new java.util.ArrayList<>();
    private java.util.List<BillRelationDTO> relations = new java.util.ArrayList<>();
    private java.util.Map<String, String> billNoMap = new java.util.HashMap<>();

    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getBills() { return bills; }
    public void setBills(java.util.List<kd.bos.dataentity.entity.DynamicObject> bills) { this.bills = bills; }
    public java.util.List<BillRelationDTO> getRelations() { return relations; }
    public void setRelations(java.util.List<BillRelationDTO> relations) { this.relations = relations; }
    public java.util.Map<String, String> getBillNoMap() { return billNoMap; }
    public void setBillNoMap(java.util.Map<String, String> billNoMap) { this.billNoMap = billNoMap; }
}
