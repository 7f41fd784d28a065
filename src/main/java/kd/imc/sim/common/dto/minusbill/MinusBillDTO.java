package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import java.util.Set;

/**
 * 负数信息（待匹配的红字单据或匹配单）
 */
public class MinusBillDTO {

    private Long mergebillId;

    private String redreason;

    private String headExtJson;

    private List<MinusBillItemDTO> items;

    private MinusBillMatchConfig config;

    private Set<Long> matchInvoiceIds;

    public Long getMergebillId() {
        return mergebillId;
    }

    public void setMergebillId(Long mergebillId) {
        this.mergebillId = mergebillId;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public String getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(String headExtJson) {
        this.headExtJson = headExtJson;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    public void setItems(List<MinusBillItemDTO> items) {
        this.items = items;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) {
        this.matchInvoiceIds = matchInvoiceIds;
    }
}
