package kd.bos.schedule.api;

import java.util.Map;

/** Stand-in of the host platform (kd.bos): a job to run: its task class, its parameters, and who runs it. */
public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params;
    private Long runByUserId;
    private Long runByOrgId;
    private String runByLang;

    public String getId() {
        return id;
    }

    /** Any id (a text or a UUID) is kept as text. */
    public void setId(Object id) {
        this.id = id == null ? null : id.toString();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public String getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(String runByLang) {
        this.runByLang = runByLang;
    }
}
