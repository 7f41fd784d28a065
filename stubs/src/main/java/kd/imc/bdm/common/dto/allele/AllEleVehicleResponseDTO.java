package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): vehicle information answered by the fully-electronic tax platform. */
public class AllEleVehicleResponseDTO {
    private String bkkjjdcfpyyms;
    private String kkjjdcfpbz;
    private String businessNo;
    private String chassisNo;
    private String complianceNo;
    private String engineNo;
    private String importNo;
    private String manufactureDate;
    private String manufacturer;
    private String mfgImportDate;
    private String model;
    private String origin;
    private String taxationVoucher;
    private String vehicleCapacity;
    private String vehicleName;
    private String vehicleType;
    private String vehicleUuid;
    private String vehicleWeight;

    public String getBkkjjdcfpyyms() { return bkkjjdcfpyyms; }
    public void setBkkjjdcfpyyms(String bkkjjdcfpyyms) { this.bkkjjdcfpyyms = bkkjjdcfpyyms; }
    public String getKkjjdcfpbz() { return kkjjdcfpbz; }
    public void setKkjjdcfpbz(String kkjjdcfpbz) { this.kkjjdcfpbz = kkjjdcfpbz; }
    public String getBusinessNo() { return businessNo; }
    public void setBusinessNo(String businessNo) { this.businessNo = businessNo; }
    public String getChassisNo() { return chassisNo; }
    public void setChassisNo(String chassisNo) { this.chassisNo = chassisNo; }
    public String getComplianceNo() { return complianceNo; }
    public void setComplianceNo(String complianceNo) { this.complianceNo = complianceNo; }
    public String getEngineNo() { return engineNo; }
    public void setEngineNo(String engineNo) { this.engineNo = engineNo; }
    public String getImportNo() { return importNo; }
    public void setImportNo(String importNo) { this.importNo = importNo; }
    public String getManufactureDate() { return manufactureDate; }
    public void setManufactureDate(String manufactureDate) { this.manufactureDate = manufactureDate; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getMfgImportDate() { return mfgImportDate; }
    public void setMfgImportDate(String mfgImportDate) { this.mfgImportDate = mfgImportDate; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public String getTaxationVoucher() { return taxationVoucher; }
    public void setTaxationVoucher(String taxationVoucher) { this.taxationVoucher = taxationVoucher; }
    public String getVehicleCapacity() { return vehicleCapacity; }
    public void setVehicleCapacity(String vehicleCapacity) { this.vehicleCapacity = vehicleCapacity; }
    public String getVehicleName() { return vehicleName; }
    public void setVehicleName(String vehicleName) { this.vehicleName = vehicleName; }
    public String getVehicleType() { return vehicleType; }
    public void setVehicleType(String vehicleType) { this.vehicleType = vehicleType; }
    public String getVehicleUuid() { return vehicleUuid; }
    public void setVehicleUuid(String vehicleUuid) { this.vehicleUuid = vehicleUuid; }
    public String getVehicleWeight() { return vehicleWeight; }
    public void setVehicleWeight(String vehicleWeight) { this.vehicleWeight = vehicleWeight; }

    /** Sets the manufacture/import date from a date (as yyyy-MM-dd). */
    public void setMfgImportDate(java.util.Date date) {
        this.mfgImportDate = date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
