package kd.imc.bdm.lqpt.model.response.base.vehicle;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: lock/unlock QR codes. */
public class VehicleCertificateLockUnlockResponse {
    private java.util.List<QRCodeInfo> ewmList;

    public java.util.List<QRCodeInfo> getEwmList() { return ewmList; }
    public void setEwmList(java.util.List<QRCodeInfo> ewmList) { this.ewmList = ewmList; }

    public static class QRCodeInfo {
        private String ewm;
        private String ewmid;

        public String getEwm() { return ewm; }
        public void setEwm(String ewm) { this.ewm = ewm; }
        public String getEwmid() { return ewmid; }
        public void setEwmid(String ewmid) { this.ewmid = ewmid; }
    }
}
