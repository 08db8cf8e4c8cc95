/*
 * Mutable request for creating or reusing one payroll calculation task. It names the group, scene,
 * period, salary files, task type, hidden flag, name and trackers, and is identified by unionId.
 * All fields start null, and the setters keep the given references as they are. As TaskServiceTest
 * shows, the service can remove entries from the salary file list in place, so that list must be
 * modifiable.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.util.List;

/**
 * 创建核算任务请求
 */
public class CreateTaskRequest {
    /**
     * The results are matched back to the request by this value; the tests show that a repeated
     * unionId in one batch is rejected.
     */
    private String unionId;
    private Long payrollGroupId;
    private Long payrollSceneId;
    private Long periodId;
    private List<Long> salaryFileIdList;
    /**
     * The tests use "0" and "1" and show that "2" is rejected as illegal.
     */
    private String taskType;
    private Boolean hide;
    private String taskName;
    /**
     * A list of IDs; the tests show each one becomes an entry in the task's tracker collection.
     */
    private List<Long> tracker;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public void setPayrollGroupId(Long payrollGroupId) {
        this.payrollGroupId = payrollGroupId;
    }

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public void setPayrollSceneId(Long payrollSceneId) {
        this.payrollSceneId = payrollSceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getSalaryFileIdList() {
        return salaryFileIdList;
    }

    /**
     * The list is stored, not copied, so the caller's list sees any removals made later.
     */
    public void setSalaryFileIdList(List<Long> salaryFileIdList) {
        this.salaryFileIdList = salaryFileIdList;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public List<Long> getTracker() {
        return tracker;
    }

    public void setTracker(List<Long> tracker) {
        this.tracker = tracker;
    }
}
