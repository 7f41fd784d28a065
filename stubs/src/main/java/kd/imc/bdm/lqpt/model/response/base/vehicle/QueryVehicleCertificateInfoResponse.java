package kd.imc.bdm.lqpt.model.response.base.vehicle;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: vehicle certificates. */
public class QueryVehicleCertificateInfoResponse {
    private java.util.List<VehicleCertificateInfo> clsbdhList;

    public java.util.List<VehicleCertificateInfo> getClsbdhList() { return clsbdhList; }
    public void setClsbdhList(java.util.List<VehicleCertificateInfo> clsbdhList) { this.clsbdhList = clsbdhList; }

    public static class VehicleCertificateInfo {
        private String clsbdh;
        private String kkjjdcfpbz;
        private String bkkjjdcfpyyms;
        private String cpxh1;
        private String hgzbh;
        private String jkzmsh;
        private String fdjhm;
        private String scqymc;
        private String xcrs;
        private String clmc;
        private String jdctzclsbdhuuid;
        private String clzzrq;
        private String edzzl;

        public String getClsbdh() { return clsbdh; }
        public void setClsbdh(String clsbdh) { this.clsbdh = clsbdh; }
        public String getKkjjdcfpbz() { return kkjjdcfpbz; }
        public void setKkjjdcfpbz(String kkjjdcfpbz) { this.kkjjdcfpbz = kkjjdcfpbz; }
        public String getBkkjjdcfpyyms() { return bkkjjdcfpyyms; }
        public void setBkkjjdcfpyyms(String bkkjjdcfpyyms) { this.bkkjjdcfpyyms = bkkjjdcfpyyms; }
        public String getCpxh1() { return cpxh1; }
        public void setCpxh1(String cpxh1) { this.cpxh1 = cpxh1; }
        public String getHgzbh() { return hgzbh; }
        public void setHgzbh(String hgzbh) { this.hgzbh = hgzbh; }
        public String getJkzmsh() { return jkzmsh; }
        public void setJkzmsh(String jkzmsh) { this.jkzmsh = jkzmsh; }
        public String getFdjhm() { return fdjhm; }
        public void setFdjhm(String fdjhm) { this.fdjhm = fdjhm; }
        public String getScqymc() { return scqymc; }
        public void setScqymc(String scqymc) { this.scqymc = scqymc; }
        public String getXcrs() { return xcrs; }
        public void setXcrs(String xcrs) { this.xcrs = xcrs; }
        public String getClmc() { return clmc; }
        public void setClmc(String clmc) { this.clmc = clmc; }
        public String getJdctzclsbdhuuid() { return jdctzclsbdhuuid; }
        public void setJdctzclsbdhuuid(String jdctzclsbdhuuid) { this.jdctzclsbdhuuid = jdctzclsbdhuuid; }
        public String getClzzrq() { return clzzrq; }
        public void setClzzrq(String clzzrq) { this.clzzrq = clzzrq; }
        public String getEdzzl() { return edzzl; }
        public void setEdzzl(String edzzl) { this.edzzl = edzzl; }
    }
}
