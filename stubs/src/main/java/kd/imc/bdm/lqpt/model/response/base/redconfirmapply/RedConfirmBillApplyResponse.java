package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: applied red confirmation bill. */
public class RedConfirmBillApplyResponse {
    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getHzfpxxqrdbh() { return hzfpxxqrdbh; }
    public void setHzfpxxqrdbh(String hzfpxxqrdbh) { this.hzfpxxqrdbh = hzfpxxqrdbh; }
    public String getHzqrxxztDm() { return hzqrxxztDm; }
    public void setHzqrxxztDm(String hzqrxxztDm) { this.hzqrxxztDm = hzqrxxztDm; }
}
