// Stand-in for the platform's calculation request helper: saves one hsas_calrequest row.
package kd.swc.hsbp.business.calrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {
    public static void saveCalRequest(long calTaskId, int personCount, String calType, String status,
                                      long calRecordId, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.generateEmptyDynamicObject();
        request.set("caltask", calTaskId);
        request.set("personcount", personCount);
        request.set("caltype", calType);
        request.set("status", status);
        request.set("calrecord", calRecordId);
        request.set("batchnum", batchNum);
        helper.saveOne(request);
    }
}
