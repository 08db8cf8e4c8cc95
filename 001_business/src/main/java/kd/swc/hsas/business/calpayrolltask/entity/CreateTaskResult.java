/*
 * Holds the outcome for one request. The unionId is fixed at construction, and the task ID and
 * person list stay null until their setters are called.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.util.List;

/**
 * 创建核算任务结果
 */
public class CreateTaskResult {
    /**
     * Final, so a result stays tied to the request it was built for.
     */
    private final String unionId;
    private Long taskId;
    private List<Long> personIdList;

    public CreateTaskResult(String unionId) {
        this.unionId = unionId;
    }

    public String getUnionId() {
        return unionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getPersonIdList() {
        return personIdList;
    }

    public void setPersonIdList(List<Long> personIdList) {
        this.personIdList = personIdList;
    }
}
