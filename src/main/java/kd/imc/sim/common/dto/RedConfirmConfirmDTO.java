/*
 * Groups the settings for automatic confirmation of red confirm bills: two identity flags, a set
 * of other tax numbers and two lookup maps. It is a plain bean in which the flags default to
 * false. The collections stay null until set and are kept by reference.
 */
package kd.imc.sim.common.dto;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 红字确认单自动确认的执行参数
 */
public class RedConfirmConfirmDTO {

    private boolean allIdentity;

    private boolean sellerIdentity;

    private Set<String> otherTaxNos;

    /**
     * Keyed by a Long and giving a String, unlike taxNoOrgMap, which is keyed by a tax number
     * string and gives the whole DynamicObject, so callers must use the right key type for each.
     */
    private Map<Long, String> orgEpNameMap;

    private Map<String, DynamicObject> taxNoOrgMap;

    public boolean isAllIdentity() {
        return allIdentity;
    }

    public void setAllIdentity(boolean allIdentity) {
        this.allIdentity = allIdentity;
    }

    public boolean isSellerIdentity() {
        return sellerIdentity;
    }

    public void setSellerIdentity(boolean sellerIdentity) {
        this.sellerIdentity = sellerIdentity;
    }

    public Set<String> getOtherTaxNos() {
        return otherTaxNos;
    }

    public void setOtherTaxNos(Set<String> otherTaxNos) {
        this.otherTaxNos = otherTaxNos;
    }

    public Map<Long, String> getOrgEpNameMap() {
        return orgEpNameMap;
    }

    public void setOrgEpNameMap(Map<Long, String> orgEpNameMap) {
        this.orgEpNameMap = orgEpNameMap;
    }

    public Map<String, DynamicObject> getTaxNoOrgMap() {
        return taxNoOrgMap;
    }

    public void setTaxNoOrgMap(Map<String, DynamicObject> taxNoOrgMap) {
        this.taxNoOrgMap = taxNoOrgMap;
    }
}
