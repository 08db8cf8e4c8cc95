/*
 * Sends business data records back ("R") on the "donothing_reject" operation and resets the linked
 * non-recurring business data to the same status. BizDataRecordValidator is registered to check
 * the records before the transaction. The ids to reject come from the app cache list
 * "rejectIdList", which is read once and removed. Matching entities get the status, reason, user
 * and time, and the batch is updated. The rejected ids are then passed in sets of at most 500 to a
 * query-and-update of "hsas_nonrecurbizdata", with timings logged along the way.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description hsas_bizdatarecord 业务数据记录表 操作：打回
 */
public class BizDataRecordRejectOp extends SWCDataBaseOp {
    public final Log log = LogFactory.getLog(BizDataRecordRejectOp.class);

    /**
     * 服务缓存key
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    /**
     * Upper bound on ids per "in" filter; for 1,201 rejected ids the loop flushes at 500 and at
     * 1,000, and the tail call handles the last 201.
     */
    private static final int batchQuerySize = 500;

    /**
     * 加载操作需要的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
    }

    /**
     * 向操作中添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 添加校验器
        args.addValidator(new BizDataRecordValidator());
    }

    /**
     * 在事务中完成所有的数据回写操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Taken before the cache read, so the final logged time covers the whole transaction,
        // including the non-recurring updates.
        long startTime = System.currentTimeMillis();
        String opreason = (String) this.getOption().getVariableValue("opreason");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        List<Long> rejectIdList = (List<Long>)appCache.get("rejectIdList", List.class);
        // Removing the entry right after reading means a cached list is used by only one
        // transaction.
        appCache.remove("rejectIdList");
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();

        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            // 用于存放被打回的业务数据id
            List<Long> rejectRecordIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                long bizDataRecordId = data.getLong("id");
                // Only entities whose id is in the cached list are changed; the rest still go
                // through the update below with their loaded values.
                if (rejectIdList.contains(bizDataRecordId)) {
                    data.set("auditstatus", "R");
                    data.set("opreason", opreason);
                    data.set("modifier", userId);
                    data.set("modifytime", currentDate);
                    rejectRecordIdList.add(bizDataRecordId);
                }
            }
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            bizDataHelper.update(dataEntities);
            // Skipped when no entity matched, so no query is built with an empty id list.
            if (rejectRecordIdList != null && rejectRecordIdList.size() > 0) {
                log.info("BizDataRecordRejectOp reject recordId size is:{}", rejectRecordIdList.size());
                rejectNonrecurData(rejectRecordIdList, opreason, userId, currentDate);
            }
        }
        log.info("BizDataRecordRejectOp reject bizdatarecord use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * 业务数据记录被打回的时候，对应的非周期性业务数据的状态也需要重置为“已打回”
     */
    private void rejectNonrecurData(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        // 500条记录更新一次
        Set<Long> bizDataRecordIdSet = new HashSet<Long>(batchQuerySize);
        for (Long bizDataRecordId : bizDataRecordIdList) {
            bizDataRecordIdSet.add(bizDataRecordId);
            if (bizDataRecordIdSet.size() == batchQuerySize) {
                long startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
                log.info("BizDataRecordRejectOp updateNonBizData cycle use time:{}", System.currentTimeMillis() - startTime);
                // Cleared only after updateNonBizData has used the set, so the same set can
                // collect the next batch of ids.
                bizDataRecordIdSet.clear();
            }
        }

        // 剩余数据更新
        long startTime = System.currentTimeMillis();
        // Handles the fewer than 500 ids left over; if the total was an exact multiple of 500, the
        // set is already empty and this is skipped. The size logged below is this leftover count,
        // not the total.
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
        }
        log.info("BizDataRecordRejectOp updateNonBizData use time:{}, size:{}", System.currentTimeMillis() - startTime, bizDataRecordIdSet.size());
    }

    /**
     * Queries the non-recurring rows whose bizdatarecord is in the set, loading only the four
     * fields it changes, sets them to "R" with the shared reason, user and time, and writes them
     * back; when nothing matches, nothing is written.
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, String opReason, long userId, Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        DynamicObject[] nonRecurDatas = dataHelper.query("auditstatus,opreason,modifier,modifytime", new QFilter[] {filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("auditstatus", "R");
            nonRecurObj.set("opreason", opReason);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
