/*
 * Describes one negative bill to be matched: its merge bill id, red reason, header extension JSON,
 * its MinusBillItemDTO lines, a MinusBillMatchConfig and the ids of the invoices it matched. Two
 * fields carry fastjson alternate names, so the same class can be parsed from JSON whose keys are
 * id and sim_original_bill_item.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 负数信息（待匹配的红字单据或匹配单）
 */
public class MinusBillDTO {

    /** 由合并单据转换时取其 id */
    @JSONField(alternateNames = "id")
    private Long mergebillId;

    private String redreason;

    /**
     * Extension data kept as raw JSON text; nothing here parses it.
     */
    private String headExtJson;

    /** 由开票申请单（合并单据）转换时取其明细 */
    @JSONField(alternateNames = "sim_original_bill_item")
    private List<MinusBillItemDTO> items;

    private MinusBillMatchConfig config;

    /**
     * A Set, so adding the same invoice id twice keeps one entry; the field is null until set.
     */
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
