/*
 * Marks business data records as abandoned ("F") when the "donothing_abandon" operation runs, and
 * gives the same status to the non-recurring business data rows that point at those records. The
 * ids to abandon are not taken from the operation itself but from an app cache list under
 * "abandonIdList", which is read and then removed. Batch entities whose id is in that list get the
 * status, the reason, the current user and one shared timestamp. The whole batch is then updated,
 * and the abandoned ids drive one query and update of "hsas_nonrecurbizdata".
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description hsas_bizdatarecord 业务数据记录表 操作：作废
 */
public class BizDataRecordAbandonOp extends SWCDataBaseOp {

    /**
     * 服务缓存key
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    /**
     * 加载操作需要的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // These fields are loaded so the entities passed to the transaction carry them;
        // auditstatus, opreason, modifier and modifytime are the ones written back by the abandon
        // step.
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
    }

    /**
     * 在事务中完成所有的数据回写操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        String opReason = (String) this.getOption().getVariableValue("opreason");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        // The entry is removed right after it is read, so each cached list serves one transaction;
        // another run needs the list put into the cache again.
        List<Long> abandonIdList = (List<Long>) appCache.get("abandonIdList", List.class);
        appCache.remove("abandonIdList");
        long userId = RequestContext.get().getCurrUserId();
        // The same user id and timestamp are passed to the non-recurring update, so records and
        // their linked rows show identical modifier and modify time.
        Date currentDate = new Date();

        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            // The ids of the records abandoned here, in this batch.
            List<Long> abandonRecordIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                if (abandonIdList.contains(data.getLong("id"))) {
                    data.set("auditstatus", "F");
                    data.set("opreason", opReason);
                    data.set("modifier", userId);
                    data.set("modifytime", currentDate);
                    abandonRecordIdList.add(data.getLong("id"));
                }
            }
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // The whole batch is written, including entities whose id was not in the cached list;
            // those keep the values they were loaded with.
            bizDataHelper.update(dataEntities);
            // Only ids actually abandoned here reach the non-recurring update, so cached ids that
            // are not in this batch are ignored.
            abandonNonRecurStatus(abandonRecordIdList, opReason, userId, currentDate);
        }
    }

    /**
     * 作废周期性业务数据记录的时候，直接将非周期性业务数据对应的业务数据记录的状态置为作废
     */
    private void abandonNonRecurStatus(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate){
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // Non-recurring rows are matched through their "bizdatarecord" reference in one query, and
        // only the four changed fields are loaded; if nothing matches, the method returns without
        // an update.
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdList);
        DynamicObject[] nonRecurDatas = dataHelper.query("auditstatus,opreason,modifier,modifytime", new QFilter[] {filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("auditstatus", "F");
            nonRecurObj.set("opreason", opReason);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
