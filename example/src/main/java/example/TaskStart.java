/*
 * Runs the task-creation flow on one TaskService over the requests from the parameters file, after
 * Starts.load has filled DataStore. The messages from checkCreateTaskParams, keyed by union id,
 * are printed first. createTaskAndAddPerson then runs on the same list whatever those messages
 * say. Finally it prints the hsas_calpayrolltask and hsas_calperson rows and the getCalCount
 * result for the calCount entry.
 */
package example;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.DataStore;
import kd.swc.hsas.business.calpayrolltask.TaskService;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;

/**
 * Checks the requests, creates the tasks and adds their persons on one TaskService, then
 * asks for the next calculation count. Argument: the parameters file (example/tasks.json).
 */
public class TaskStart {
    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        // The TypeReference keeps the element type, so each entry becomes a CreateTaskRequest
        // rather than a map.
        List<CreateTaskRequest> requests = Starts.JSON.convertValue(params.get("requests"),
                new TypeReference<List<CreateTaskRequest>>() { });
        TaskService service = new TaskService();
        System.out.println("== checkCreateTaskParams: messages by union id");
        for (Map.Entry<String, String> message : service.checkCreateTaskParams(requests).entrySet()) {
            System.out.println("  " + message.getKey() + ": " + message.getValue());
        }
        System.out.println("== createTaskAndAddPerson: results");
        for (CreateTaskResult result : service.createTaskAndAddPerson(requests)) {
            System.out.println("  " + result.getUnionId() + ": task " + result.getTaskId() + ", persons " + result.getPersonIdList());
        }
        System.out.println("== hsas_calpayrolltask");
        DataStore.rows("hsas_calpayrolltask").forEach(row -> System.out.println("  " + row));
        System.out.println("== hsas_calperson");
        DataStore.rows("hsas_calperson").forEach(row -> System.out.println("  " + row));
        JsonNode count = params.get("calCount");
        // All four arguments come from calCount. If a field is missing, get returns null and this
        // call throws.
        System.out.println("== getCalCount" + count + ": " + service.getCalCount(count.get("payrollGroupId").asLong(),
                count.get("payrollSceneId").asLong(), count.get("periodId").asLong(), count.get("taskType").asText()));
    }
}
