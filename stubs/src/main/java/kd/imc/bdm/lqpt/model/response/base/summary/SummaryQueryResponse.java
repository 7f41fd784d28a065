package kd.imc.bdm.lqpt.model.response.base.summary;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: monthly summaries. */
public class SummaryQueryResponse {
    private java.util.List<SummaryQueryDetailResponse> fphzqrxxList;

    public java.util.List<SummaryQueryDetailResponse> getFphzqrxxList() { return fphzqrxxList; }
    public void setFphzqrxxList(java.util.List<SummaryQueryDetailResponse> fphzqrxxList) { this.fphzqrxxList = fphzqrxxList; }
}
