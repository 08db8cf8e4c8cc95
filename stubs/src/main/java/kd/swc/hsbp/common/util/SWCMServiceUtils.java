// Stand-in for the platform's micro-service call, with a stand-in for the calculation service
// (app "hscs"): addCalPersonForApi and cancelCal work on the in-memory store; any other name throws.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        // The service name is not checked here: only the app and the method name pick the call,
        // whereas the platform's call also names the service that is to run it.
        if ("hscs".equals(app) && "addCalPersonForApi".equals(method)) {
            return addCalPersonForApi((Long) args[0], (List<?>) args[1]);
        }
        if ("hscs".equals(app) && "cancelCal".equals(method)) {
            cancelCal((Long) args[0], (Long) args[1], (List<?>) args[2]);
            return null;
        }
        throw new KDBizException("no service " + app + "." + service + "." + method);
    }

    /** Adds a person per salary file that the task does not hold yet; returns the new person ids. */
    private static List<Long> addCalPersonForApi(long taskId, List<?> salaryFileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> personIds = new ArrayList<>();
        for (Object fileId : salaryFileIds) {
            QFilter filter = new QFilter("caltask", "=", taskId).and("salaryfile", "=", fileId);
            if (!helper.isExists(new QFilter[]{filter})) {
                DynamicObject person = helper.generateEmptyDynamicObject();
                person.set("caltask", taskId);
                person.set("salaryfile", fileId);
                person.set("calstatus", CalStateEnum.UNCAL.getCode());
                personIds.add(helper.saveOne(person).getLong("id"));
            }
        }
        return personIds;
    }

    /** Sets the persons back to not calculated and finishes the record and its requests. */
    private static void cancelCal(long taskId, long calRecordId, List<?> personIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = helper.query("caltask,calstatus", new QFilter[]{new QFilter("id", "in", personIds)});
        for (Object personId : personIds) {
            boolean inTask = false;
            for (DynamicObject person : persons) {
                inTask = inTask || person.getLong("id") == ((Number) personId).longValue() && person.getLong("caltask.id") == taskId;
            }
            if (!inTask) {
                throw new KDBizException("calculation person " + personId + " is not in task " + taskId);
            }
        }
        for (DynamicObject person : persons) {
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
        }
        helper.update(persons);
        helper.setEntityName("hsas_calrequest");
        DynamicObject[] requests = helper.query("status", new QFilter[]{new QFilter("calrecord", "=", calRecordId)});
        for (DynamicObject request : requests) {
            request.set("status", CalRequestStatusEnum.FINISH.getCode());
        }
        helper.update(requests);
        helper.setEntityName("hsas_calrecord");
        DynamicObject record = helper.queryOne("calstatus", new QFilter[]{new QFilter("id", "=", calRecordId)});
        record.set("calstatus", "2");
        helper.saveOne(record);
    }
}
