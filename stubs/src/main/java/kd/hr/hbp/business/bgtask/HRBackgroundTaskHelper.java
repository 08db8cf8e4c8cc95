// Stand-in for the HR background task service: keeps the tasks it creates (id -> name and parameters).
package kd.hr.hbp.business.bgtask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, String> tasks = new LinkedHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public synchronized String createBaskgroundTask(String taskType, String name, boolean floating, String pageId,
            Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, taskType + " " + name + " " + params);
        return taskId;
    }

    public synchronized Map<String, String> getTasks() {
        return new LinkedHashMap<>(tasks);
    }
}
