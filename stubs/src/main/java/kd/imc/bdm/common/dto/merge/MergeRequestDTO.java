package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/** Replacement of the base-data module (kd.imc.bdm): request of a bill merge (bills, whether to merge bills and details). */
public class MergeRequestDTO {
    private final boolean mergeBill;
    private final boolean mergeBillDetail;
    private final DynamicObject[] bills;

    private MergeRequestDTO(Builder b) {
        this.mergeBill = b.mergeBill;
        this.mergeBillDetail = b.mergeBillDetail;
        this.bills = b.bills;
    }

    public Boolean getMergeBill() { return mergeBill; }
    public Boolean getMergeBillDetail() { return mergeBillDetail; }
    public DynamicObject[] getBills() { return bills; }

    public static class Builder {
        private boolean mergeBill;
        private boolean mergeBillDetail;
        private DynamicObject[] bills = new DynamicObject[0];

        public Builder mergeBill(Boolean mergeBill) {
            this.mergeBill = Boolean.TRUE.equals(mergeBill);
            return this;
        }

        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            this.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        public Builder bills(DynamicObject[] bills) {
            this.bills = bills == null ? new DynamicObject[0] : bills;
            return this;
        }

        public MergeRequestDTO build() {
            return new MergeRequestDTO(this);
        }
    }
}
