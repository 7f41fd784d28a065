package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): answer of the tax-platform login/device selection dialog. */
public class AllEleTaxPlatformResponseDTO {
    private Boolean success;
    private String description;
    private java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public java.util.Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(java.util.Map<String, Object> customParams) { this.customParams = customParams; }
}
