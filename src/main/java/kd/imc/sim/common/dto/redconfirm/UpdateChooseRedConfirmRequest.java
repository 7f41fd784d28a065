/*
 * Carries an organization id and a list of record ids as a plain bean with no checks, so a null or
 * empty id list passes through unchanged.
 */
package kd.imc.sim.common.dto.redconfirm;

import java.util.List;

/**
 * 更新指定红字确认单请求
 */
public class UpdateChooseRedConfirmRequest {

    private Long orgId;

    private List<Long> ids;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
