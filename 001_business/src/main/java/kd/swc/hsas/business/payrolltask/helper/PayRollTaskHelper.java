/*
 * Payroll task queries. They find the calculation rule versions valid on a date, the highest
 * calculation count among matching tasks, and the proration flag a group version sets for a scene.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务查询
 */
public class PayRollTaskHelper {

    /**
     * 计算规则在该日期有效的版本
     */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date date) {
        // The date range is inclusive on both ends, so a version running from 2026-01-01 to
        // 2026-01-31 matches either boundary date; addHisVerFilter adds the history-version
        // condition to the same filter.
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and("bsed", "<=", date);
        filter.and("bsled", ">=", date);
        BaseDataHisHelper.addHisVerFilter(filter);
        return new SWCDataServiceHelper("hsas_calrule").query("id,boid", new QFilter[]{filter});
    }

    /**
     * 符合条件的任务中最大的核算次数，无任务时为0
     */
    public static int queryTotalCalCount(QFilter filter) {
        // For example, tasks with counts 1, 3 and 2 give 3; when no task matches, the loop never
        // runs and 0 is returned.
        int maxCount = 0;
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").query("calcount", new QFilter[]{filter})) {
            maxCount = Math.max(maxCount, task.getInt("calcount"));
        }
        return maxCount;
    }

    /**
     * 薪资核算组版本中该核算场景分录的分摊标识
     */
    public static boolean getProrationCalValue(long groupVersionId, long sceneId) {
        DynamicObject groupVersion = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(
                "payrollsceneentry.payrollscene,payrollsceneentry.ishandleproration",
                new QFilter[]{new QFilter("id", "=", groupVersionId)});
        // A missing group version and a scene with no entry both fall through to false.
        if (groupVersion != null) {
            for (DynamicObject sceneRow : groupVersion.getDynamicObjectCollection("payrollsceneentry")) {
                // The first entry whose scene ID matches decides the result.
                if (sceneRow.getLong("payrollscene.id") == sceneId) {
                    return sceneRow.getBoolean("ishandleproration");
                }
            }
        }
        return false;
    }
}
