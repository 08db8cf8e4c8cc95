/*
 * Tests TaskService's parameter check and task creation against payroll-data.json. Requests are
 * built with group 90 and hide true. Helpers edit or clone fixture rows to set up each case: a new
 * task versus reuse of a regular task, a repeated unionId, reuse of a hidden additional task, one
 * message per kind of bad request, a salary file version starting on the period's last day, and
 * how the calculation count is derived.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;

class TaskServiceTest {
    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own service.
     */
    private final TaskService service = new TaskService();

    @BeforeEach
    void load() {
        DataStore.load("../example/payroll-data.json");
    }

    /**
     * The file list is wrapped in an ArrayList because the service removes entries in place; a
     * list from Arrays.asList alone would throw UnsupportedOperationException on removal.
     */
    private static CreateTaskRequest request(String unionId, long scene, long period, String taskType, Long... files) {
        CreateTaskRequest request = new CreateTaskRequest();
        request.setUnionId(unionId);
        request.setPayrollGroupId(90L);
        request.setPayrollSceneId(scene);
        request.setPeriodId(period);
        request.setTaskType(taskType);
        request.setHide(Boolean.TRUE);
        request.setSalaryFileIdList(new ArrayList<>(Arrays.asList(files)));
        return request;
    }

    /**
     * Edits one fixture row in place and saves it.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject row = DataStore.find(entity, id);
        row.set(field, value);
        DataStore.save(row);
    }

    @Test
    void createsNewTaskAndReusesRegularTask() {
        // "NEW" targets period 71, where no regular task exists, while "REUSE" targets period 72,
        // where task 200 does.
        CreateTaskRequest newTask = request("NEW", 80, 71, "0", 100L, 101L, 102L);
        newTask.setTracker(Arrays.asList(1L, 2L));
        List<CreateTaskRequest> requests = Arrays.asList(newTask, request("REUSE", 80, 72, "0", 100L, 102L));

        // An empty map means every request passed.
        assertTrue(service.checkCreateTaskParams(requests).isEmpty());
        List<CreateTaskResult> results = service.createTaskAndAddPerson(requests);

        DynamicObject task = DataStore.find("hsas_calpayrolltask", results.get(0).getTaskId());
        assertEquals("CALPAYROLLTASK-0002", task.getString("number"));
        assertEquals("Head office payroll-Monthly pay-2026-01", task.getString("name"));
        assertEquals(1, task.getInt("calcount"));
        // The task points to version rows 81, 91 and 51 rather than the scene and group IDs 80 and
        // 90 passed in.
        assertEquals(81L, task.getLong("payrollscenev.id"));
        assertEquals(91L, task.getLong("payrollgroupv.id"));
        assertEquals(51L, task.getLong("calrulev.id"));
        assertEquals(2, task.getDynamicObjectCollection("tracker").size());
        assertEquals("2026-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(task.getDate("enddate")));
        // Three files were given but only two persons were added, so one of files 100 to 102 was
        // dropped.
        assertEquals(2, task.getInt("calpersoncount"));
        assertEquals(2, results.get(0).getPersonIdList().size());
        // The existing task 200 is returned, and its person count rises to 3 after one person is
        // added.
        assertEquals(200L, results.get(1).getTaskId());
        assertEquals(1, results.get(1).getPersonIdList().size());
        assertEquals(3, DataStore.find("hsas_calpayrolltask", 200L).getInt("calpersoncount"));
    }

    @Test
    void aRepeatedUnionIdGetsNoTaskOfItsOwn() {
        // Same unionId with different periods.
        List<CreateTaskRequest> requests = Arrays.asList(request("NEW", 80, 71, "0", 100L), request("NEW", 80, 72, "0", 102L));

        // Messages are keyed by unionId, so both requests share the one entry.
        assertEquals(Collections.singletonMap("NEW", "该组唯一编码参数重复。"), service.checkCreateTaskParams(requests));
        List<CreateTaskResult> results = service.createTaskAndAddPerson(requests);

        // Only one of the two requests produced a task.
        assertEquals(1, results.size());
        assertEquals(2, DataStore.rows("hsas_calpayrolltask").size());
    }

    @Test
    void reusesHiddenAdditionalTask() {
        // Cloning task 200 as 201 with type "1" and hide true creates a hidden additional task for
        // the same group, scene and period.
        DynamicObject additional = DataStore.find("hsas_calpayrolltask", 200L);
        additional.set("id", 201L);
        additional.set("tasktype", "1");
        additional.set("hide", true);
        DataStore.save(additional);
        List<CreateTaskRequest> requests = Collections.singletonList(request("ADD", 80, 72, "1", 100L, 102L));

        assertTrue(service.checkCreateTaskParams(requests).isEmpty());
        CreateTaskResult result = service.createTaskAndAddPerson(requests).get(0);

        assertEquals(201L, result.getTaskId());
        assertEquals(1, result.getPersonIdList().size());
        // File 102 was removed from the caller's own list, showing the in-place change.
        assertEquals(Collections.singletonList(100L), requests.get(0).getSalaryFileIdList());
    }

    private Map<String, String> check(CreateTaskRequest... requests) {
        return service.checkCreateTaskParams(Arrays.asList(requests));
    }

    /**
     * Clones a fixture row under a new ID with one field changed; the source row is left
     * untouched.
     */
    private static void copyRow(String entity, long fromId, long id, String field, Object value) {
        DynamicObject row = DataStore.find(entity, fromId);
        row.set("id", id);
        row.set(field, value);
        DataStore.save(row);
    }

    @Test
    void reportsEachBadRequest() {
        // Periods 74 and 75 copy period 71 but point to period types 60 and 61.
        copyRow("hsbs_calperiod", 71L, 74L, "periodtypeid", 60L);
        copyRow("hsbs_calperiod", 71L, 75L, "periodtypeid", 61L);
        CreateTaskRequest noGroup = request("GROUP", 80, 71, "0", 100L);
        noGroup.setPayrollGroupId(999L);
        // The two "OK" requests differ in scene and period, yet their shared unionId is reported
        // first; "TRIPLE" repeats the first request's group, scene, period and type.
        Map<String, String> messages = check(request("OK", 80, 72, "0", 100L), request("OK", 82, 71, "0", 100L),
                request("TRIPLE", 80, 72, "0", 100L), request("EMPTY", 80, 71, "0"), noGroup,
                request("SCENE", 999, 71, "0", 100L), request("PERIOD", 80, 999, "0", 100L),
                request("PTYPE", 80, 75, "0", 100L), request("MISMATCH", 82, 71, "0", 100L),
                request("SCENE-PERIOD", 80, 74, "0", 100L));
        assertEquals("该组唯一编码参数重复。", messages.get("OK"));
        assertEquals("该组参数重复。", messages.get("TRIPLE"));
        assertEquals("创建任务失败，必填字段为空。", messages.get("EMPTY"));
        assertEquals("薪资核算组不为已审核或不可用。", messages.get("GROUP"));
        assertEquals("薪资核算场景不为已审核或不可用。", messages.get("SCENE"));
        assertEquals("薪资期间不为已审核或不可用。", messages.get("PERIOD"));
        assertEquals("薪资期间类型不为已审核或不可用。", messages.get("PTYPE"));
        assertEquals("薪资核算组与薪资核算场景不匹配。", messages.get("MISMATCH"));
        assertEquals("薪资核算场景与薪资期间不匹配。", messages.get("SCENE-PERIOD"));

        // "NOT-IN-REGULAR" asks for an additional task for file 102, which regular task 200 does
        // not contain.
        messages = check(request("TYPE", 80, 71, "2", 100L), request("NOT-IN-REGULAR", 80, 72, "1", 102L));
        assertEquals("入参字段“任务类型”值非法。", messages.get("TYPE"));
        assertEquals("创建任务失败，档案不存在常规任务中。", messages.get("NOT-IN-REGULAR"));
        assertEquals("创建任务失败，薪资核算组、薪资核算场景和期间对应的常规任务不存在。",
                check(request("NO-REGULAR", 80, 71, "1", 100L)).get("NO-REGULAR"));
        // File 102 fails against period 71 here; the last-day test below makes it pass by moving
        // version 112's start date.
        assertEquals("薪资档案与薪资核算组不匹配或者薪资档案生失效日期与期间无交集。",
                check(request("FILES", 80, 71, "0", 102L)).get("FILES"));
        // The rule's version now ends before period 71, which ends 2026-01-31, so no version is
        // valid.
        change("hsas_calrule", 51L, "bsled", "2025-12-31");
        assertEquals("创建任务失败，核算场景关联计算规则版本为空。", check(request("RULE", 80, 71, "0", 100L)).get("RULE"));
    }

    @Test
    void keepsSalaryFileWhoseVersionStartsOnThePeriodsLastDay() {
        // 2026-01-31 is period 71's end date, as the first test asserts, so an inclusive bound
        // keeps file 102.
        change("hsas_salaryfile", 112L, "bsed", "2026-01-31");
        CreateTaskRequest request = request("LAST-DAY", 80, 71, "0", 100L, 102L);

        assertTrue(check(request).isEmpty());
        assertEquals(Arrays.asList(100L, 102L), request.getSalaryFileIdList());
    }

    @Test
    void calCountIsOneAboveTheHighestAliveTaskOfTheSameType() {
        // Task 202 has status "9" and count 5, and task 203 has type "1" and count 4; a result of
        // "2" shows that neither is counted, leaving task 200's count as the highest.
        copyRow("hsas_calpayrolltask", 200L, 202L, "taskstatus", "9");
        change("hsas_calpayrolltask", 202L, "calcount", 5);
        copyRow("hsas_calpayrolltask", 200L, 203L, "tasktype", "1");
        change("hsas_calpayrolltask", 203L, "calcount", 4);

        // The count is returned as a string.
        assertEquals("2", service.getCalCount(90L, 80L, 72L, "0"));
    }
}
