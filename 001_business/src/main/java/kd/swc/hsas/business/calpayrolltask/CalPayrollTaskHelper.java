/*
 * Loads one payroll calculation task by ID, reading only its id and calrulev.
 */
package kd.swc.hsas.business.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务查询
 */
public class CalPayrollTaskHelper {

    /**
     * 按ID查询核算任务
     */
    public static DynamicObject queryTaskInfoById(long taskId) {
        // Any other field of the returned object is not selected.
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev",
                new QFilter[]{new QFilter("id", "=", taskId)});
    }
}
