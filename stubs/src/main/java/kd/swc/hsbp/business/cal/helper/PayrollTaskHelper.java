// Stand-in for the platform's payroll task helper. A task's lock is an entry of the app cache
// "swc_task_lock" keyed <entity>_<id>.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class PayrollTaskHelper {
    public static void release(String entity, String id, String operationKey) {
        SWCAppCache.get("swc_task_lock").remove(entity + "_" + id);
    }

    public static void updateCalpayrollTaskPersonCount(Long taskId) {
        int count = new SWCDataServiceHelper("hsas_calperson").count(new QFilter[]{new QFilter("caltask", "=", taskId)});
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("calpersoncount", new QFilter[]{new QFilter("id", "=", taskId)});
        task.set("calpersoncount", count);
        taskHelper.saveOne(task);
    }
}
