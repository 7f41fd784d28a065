package kd.imc.bdm.common.dto.aws;

/** Replacement of the base-data module (kd.imc.bdm): connection settings of the card/statistics service. */
public class AwsConfigDTO {
    private String clientId;
    private String clientSecret;
    private String url;

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
