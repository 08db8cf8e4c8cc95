package example;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * Reverse calculation of persons of a payroll task, one run per entry of "runs". Argument:
 * the parameters file (example/calrollback.json). Each run first locks the task, as the platform's
 * caller does, and prints whether the lock is still there afterwards.
 */
public class CalRollBackStart {
    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        for (JsonNode run : params.get("runs")) {
            List<Long> personIds = Starts.JSON.convertValue(run.get("personIds"), new TypeReference<List<Long>>() { });
            System.out.println("== calRollBack " + run);
            long taskId = run.get("taskId").asLong();
            ISWCAppCache locks = SWCAppCache.get("swc_task_lock");
            String lockKey = "hsas_calpayrolltask_" + taskId;
            locks.put(lockKey, CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            try {
                long recordId = new CalRollBackService(taskId, personIds)
                        .calRollBack(run.get("cancelType").asText(), run.get("batchNum").asText());
                System.out.println("  returned calc record id " + recordId);
            } catch (KDBizException e) {
                System.out.println("  KDBizException: " + e.getMessage());
            }
            System.out.println("  task lock " + (locks.get(lockKey, String.class) == null ? "released" : "still held"));
            for (String entity : new String[]{"hsas_calrecord", "hsas_calrequest", "hsas_calperson"}) {
                System.out.println("  " + entity + ":");
                DataStore.rows(entity).forEach(row -> System.out.println("    " + row));
            }
        }
    }
}
