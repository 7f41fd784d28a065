/*
 * Bundles the inputs for collecting customs declarations: the organisation record, a start and end
 * date, a source code, a completion status code and an entry id.
 */
package kd.imc.sim.common.dto.bgd.service;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报关单采集参数
 */
public class BgdCollectDTO {

    private DynamicObject org;

    /**
     * java.util.Date is mutable and the setters keep the caller's instances, so changing a passed
     * date afterwards also changes this request. No check enforces that the start comes before the
     * end.
     */
    private Date start;

    private Date end;

    private String bgdSource;

    private String completeStatusCode;

    private String entryid;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getBgdSource() {
        return bgdSource;
    }

    public void setBgdSource(String bgdSource) {
        this.bgdSource = bgdSource;
    }

    public String getCompleteStatusCode() {
        return completeStatusCode;
    }

    public void setCompleteStatusCode(String completeStatusCode) {
        this.completeStatusCode = completeStatusCode;
    }

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }
}
