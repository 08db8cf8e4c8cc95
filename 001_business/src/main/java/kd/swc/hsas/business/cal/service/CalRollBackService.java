/*
 * Runs a payroll reverse calculation for one calculation task and a list of person ids, and
 * returns the id of the new calculation record. It first saves that record, sized by the person
 * count and by a row count from the task's rule query. A new transaction then saves a request with
 * DOING status, caches the person list, updates person statuses, releases the task lock and calls
 * the remote hscs cancelCal service. If any of those steps throws, the transaction is rolled back
 * and the record is deleted on its own, because it was saved outside that transaction.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class CalRollBackService {
    private static final Log logger = LogFactory.getLog(CalRollBackService.class);
    /**
     * Set once by the constructor and read by every step; the list's size becomes both the
     * record's total count and the request's count.
     */
    private long calTaskId;
    private List<Long> calPersonIdList;

    public CalRollBackService(long calTaskId, List<Long> calPersonIdList) {
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
    }

    /**
     * 反算程序入口
     */
    public long calRollBack(String cancelType, String batchNum) {
        // 生成反算计算记录ID
        long calRecordId = CalHelper.getCalRecordPkId();
        logger.info("calRollBack start,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);

        // 统计薪酬项个数
        int salaryItemCount = assembleSalaryItemCount();
        // 保存计算记录数据
        saveCalRecordData(calPersonIdList.size(),salaryItemCount,calRecordId);
        boolean isFail = false;
        // The steps from here run in their own transaction. The record saved above is not part of
        // it, which is why failure needs the explicit delete in finally.
        TXHandle txHandle = TX.requiresNew();
        try{
            // 保存计算请求数据，计算状态为“进行中”
            CalRequestHelper.saveCalRequest(calTaskId,calPersonIdList.size(),"uncal",CalRequestStatusEnum.DOING.getCode(),calRecordId,batchNum);

            // 缓存计算需要的数据
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"SWC_CAL_%s",calRecordId));
            // Both the cache name and the key embed calRecordId, so runs with different record ids
            // use separate cache entries.
            appCache.put(String.format(Locale.ROOT,"cache_calPersonIdList_Key_%s",calRecordId),calPersonIdList);
            // 缓存并更新人员计算状态
            CalHelper.cacheAndUpdateCalPersonStatus(calPersonIdList,calRecordId);

            // 释放计算任务锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            // 调用引擎反算
            SWCMServiceUtils.invokeSWCService("hscs","IHSCSService","cancelCal", new Object[]{calTaskId,calRecordId,calPersonIdList,cancelType});
            txHandle.commit();
        }catch (Exception ex){
            txHandle.markRollback();
            isFail = true;
            logger.error("calRollBack error.",ex);
            // Only the message is kept in the rethrown exception. The finally block still runs
            // before it propagates, so the record is removed first.
            throw new KDBizException(ex.getMessage());
        }finally {
            txHandle.close();
            // 如果反算抛错，物理删除反算记录id对应的计算记录
            if(isFail){
                // This delete runs after close, so it is not undone with the rolled-back
                // transaction.
                deleteCalRecord(calRecordId);
            }
        }
        logger.info("calRollBack end,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        return calRecordId;
    }

    // 计算记录在事务外保存，失败时需单独物理删除
    private void deleteCalRecord(long calRecordId){
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        calRecordHelper.deleteOne(calRecordId);

    }

    /**
     * Called before anything is saved, so a missing task or rule version fails here with nothing
     * to clean up. The history-version filter narrows the query on the rule id, and the result is
     * the number of rows returned.
     */
    private int assembleSalaryItemCount() {
        // 获取计算任务的计算规则版本
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 查询出薪酬项信息
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[]{qFilter});
        return calRuleData.size();
    }

    /**
     * 保存计算记录的数据
     *
     * @param totalCount       计算总人数
     * @param salaryItemCount   计算薪酬项个数
     * @param calRecordId 计算记录ID
     */
    private void saveCalRecordData(int totalCount, Integer salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        // 计算任务
        calRecord.set("caltask", calTaskId);
        // 计算总人数
        calRecord.set("totalcount", totalCount);
        // 计算开始时间
        calRecord.set("starttime", nowDate);
        // 计算状态
        calRecord.set("calstatus", "1");
        // 薪酬项个数
        calRecord.set("salaryitemcount", salaryItemCount);
        // 创建时间
        calRecord.set("createtime", nowDate);
        // 修改时间
        calRecord.set("modifytime", nowDate);
        // 创建人
        calRecord.set("creator", userId);
        // 修改人
        calRecord.set("modifier", userId);
        // 报表业务单号
        calRecord.set("reportnum", CalHelper.getReportNum());
        // 计算类型: 反算
        calRecord.set("optype", "2");
        // This save runs outside the try. If it fails, calRollBack throws directly and never opens
        // the transaction or deletes anything.
        calRecordHelper.saveOne(calRecord);
    }
}
