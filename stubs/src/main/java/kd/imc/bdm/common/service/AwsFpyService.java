package kd.imc.bdm.common.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): the invoice cloud service (settings in config type
 * "dim_imc_config_fpy": baseurl, proxy, replaceurl "from|to"; per tax number in bdm_aws_config), answered by the
 * in-process OuterServers.
 */
public class AwsFpyService {
    private static final String TYPE = "dim_imc_config_fpy";

    public static AwsFpyService newInstance() { return new AwsFpyService(); }

    public String getAccessToken(String clientId, String secret) { return OuterServers.accessToken(clientId, secret); }

    public String getBaseUrl() { return StringUtils.defaultIfBlank(ImcConfigUtil.getValue(TYPE, "baseurl"), "https://fpy.invoice.cloud"); }

    public String getProxy() { return ImcConfigUtil.getValue(TYPE, "proxy"); }

    /** Posts the parameters to the api; answers the service's reply. */
    public JSONObject postAppJsonAndHeader(String api, Object query, Map<String, String> headers, Map<String, Object> params, String clientId) {
        return OuterServers.invoiceCloud(api, headers, new JSONObject(params));
    }

    /** The file url with the configured host replacement ("from|to") applied. */
    public static String replaceUrl(String url) {
        String rule = ImcConfigUtil.getValue(TYPE, "replaceurl");
        if (url == null || StringUtils.isBlank(rule) || !rule.contains("|")) return url;
        String[] p = rule.split("\\|", 2);
        return url.replace(p[0], p[1]);
    }

    /** The credentials of the tax number (bdm_aws_config: taxno, clientid, clientsecret, url); null when none. */
    public static AwsConfigDTO getAwsConfigByTaxNo(String taxNo) {
        DynamicObject c = QueryServiceHelper.queryOne("bdm_aws_config", "clientid,clientsecret,url", new QFilter("taxno", "=", taxNo).toArray());
        if (c == null) return null;
        AwsConfigDTO dto = new AwsConfigDTO();
        dto.setClientId(c.getString("clientid"));
        dto.setClientSecret(c.getString("clientsecret"));
        dto.setUrl(c.getString("url"));
        return dto;
    }
}
