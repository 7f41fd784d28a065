package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): answer of the tax-platform login/device selection dialog. */
public class AllEleTaxPlatformResponseDTO {
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public java.util.Map<String, Object> getCustomParams() { return customParams; }
}
