package kd.imc.bdm.common.dto.split;

/** Replacement of the base-data module (kd.imc.bdm): result of a bill split (the invoices made). */
public class SplitResponseDTO {
    private java.util.List<kd.bos.dataentity.entity.DynamicObject> invoices = new java.util.ArrayList<>();

    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getInvoices() { return invoices; }
    public void setInvoices(java.util.List<kd.bos.dataentity.entity.DynamicObject> invoices) { this.invoices = invoices; }
}
