package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * A business-data operation (abandon, reject, change of effective date) triggered on the
 * selected rows of a list. The list's part: the ids chosen for abandon/reject into the app cache,
 * the options typed by the user, then the operation service. Prints the result and the rows that
 * changed.
 */
public class BizDataOperationStart {
    private static final String[] ENTITIES = {"hsas_bizdatarecord", "hsas_nonrecurbizdata", "hsas_bizdatamodifyrecord"};

    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        Map<String, String> before = new HashMap<>();
        for (String entity : ENTITIES) {
            DataStore.rows(entity).forEach(row -> before.put(entity + row.getLong("id"), row.toString()));
        }
        params.path("cache").fields().forEachRemaining(e -> SWCAppCache.get("hsas_bizdatarecord_cache_key").put(e.getKey(), ids(e.getValue())));
        OperateOption option = OperateOption.create();
        params.path("options").fields().forEachRemaining(e -> option.setVariableValue(e.getKey(), e.getValue().asText()));
        OperationResult result = OperationServiceHelper.executeOperate(params.path("operation").asText(),
                params.path("entity").asText(), ids(params.path("ids")).toArray(), option);

        System.out.println("count: " + result.getBillCount() + ", succeeded: " + result.getSuccessPkIds());
        result.getAllErrorInfo().forEach(message -> System.out.println("message: " + message));
        for (String entity : ENTITIES) {
            for (DynamicObject row : DataStore.rows(entity)) {
                String was = before.get(entity + row.getLong("id"));
                if (!row.toString().equals(was)) {
                    System.out.println(entity + (was == null ? " new: " : " changed: ") + row);
                }
            }
        }
    }

    private static List<Long> ids(JsonNode node) {
        List<Long> ids = new ArrayList<>();
        node.forEach(id -> ids.add(id.asLong()));
        return ids;
    }
}
