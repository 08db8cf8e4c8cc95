package example;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.swc.hsas.business.cal.service.CalRollBackService;

/**
 * Job 1: reverse calculation of persons of a payroll task, one run per entry of "runs". Argument:
 * the parameters file (example/calrollback.json).
 */
public class CalRollBackStart {
    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        for (JsonNode run : params.get("runs")) {
            List<Long> personIds = Starts.JSON.convertValue(run.get("personIds"), new TypeReference<List<Long>>() { });
            System.out.println("== calRollBack " + run);
            try {
                long recordId = new CalRollBackService(run.get("taskId").asLong(), personIds)
                        .calRollBack(run.get("cancelType").asText(), run.get("batchNum").asText());
                System.out.println("  returned calc record id " + recordId);
            } catch (KDBizException e) {
                System.out.println("  KDBizException: " + e.getMessage());
            }
            for (String entity : new String[]{"hsas_calrecord", "hsas_calrequest", "hsas_calperson"}) {
                System.out.println("  " + entity + ":");
                DataStore.rows(entity).forEach(row -> System.out.println("    " + row));
            }
        }
    }
}
