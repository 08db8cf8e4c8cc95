/*
 * Changes the effective date ("bsed") of business data records on "donothing_updatebsed". For each
 * record it writes one modify record to "hsas_bizdatamodifyrecord" and moves the linked
 * non-recurring business data to the same date. The new date, the description and the business
 * item group id arrive as operation variables. The date string is parsed once, and a parse failure
 * becomes a KDBizException before anything is written. For each record the old date is captured
 * before it is overwritten and its update counter is raised. Then the records are updated, the
 * modify records are saved through the same helper re-pointed at the record entity, and the
 * non-recurring rows are updated in sets of up to 500 ids.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description hsas_bizdatarecord 业务数据记录表 操作：更新生效日期
 */
public class BizDataRecordUpdateBsedOp extends SWCDataBaseOp {
    public static final Log log = LogFactory.getLog(BizDataRecordUpdateBsedOp.class);

    // 500条记录更新一次
    private static final int batchQuerySize = 500;

    /**
     * 加载操作需要的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("updatetimes");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("bsed");
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("id");
        event.getFieldKeys().add("salaryfile");
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("usagecount");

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
        long currentTime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("BizDataRecordUpdateBsedOp batch size is:" + dataEntities.length);

        // Any other operation key falls to default and changes nothing; only the timing lines are
        // logged.
        switch(operationKey) {
            case "donothing_updatebsed":
                long startTime = System.currentTimeMillis();
                updateBsedAndUpdateTimes(dataEntities);
                log.info("BizDataRecordUpdateBsedOp beginOperationTransaction total use time:" + (System.currentTimeMillis() - startTime));
                break;
            default:
                break;
        }
        log.info("BizDataRecordUpdateBsedOp total use time:" + (System.currentTimeMillis() - currentTime));
    }

    /**
     * 更新生效日期并将修改记录写入修改记录表
     */
    private void updateBsedAndUpdateTimes(DynamicObject[] dataEntities) {
        String description = (String) this.getOption().getVariableValue("description");
        String updatebsed = (String) this.getOption().getVariableValue("updatebsed");
        Date updateDate = null;
        String afterUpdate = null;
        try {
            // The parsed date is written to every record. afterUpdate is its "yyyy-MM-dd" text, so
            // all modify records in a batch show the same after value.
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
            afterUpdate = SWCDateTimeUtils.format(updateDate, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(e.getMessage());
        }
        // 业务项目组id
        String bizItemGroup = (String) this.getOption().getVariableValue("bizitemgroup");
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // 存记录的列表
        List<DynamicObject> modifyRecordList = new ArrayList<>(dataEntities.length);
        // 存被修改的业务数据id的列表
        List<Long> recordIdList = new ArrayList<>(dataEntities.length);
        // The metadata is looked up once, outside the loop, and each modify record is a new
        // instance of this type.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
        for (DynamicObject data : dataEntities) {
            // 在改变生效日期之前保存生效日期
            String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("bsed"), "yyyy-MM-dd");
            DynamicObject dyn = (DynamicObject) dataEntityType.createInstance();
            dyn.set("salaryfile", data.get("salaryfile"));
            dyn.set("bizdatanum", data.get("identifynumber"));
            dyn.set("updatefield", ResManager.loadKDString("生效日期", "NonRecurBizDataUpdateBsedOp_01", "swc-hsas-opplugin", new Object[0]));
            dyn.set("beforeupdate", beforeUpdateBsed);
            dyn.set("afterupdate", afterUpdate);
            dyn.set("description", description);
            dyn.set("datasources", data.get("datasources"));
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);
            // operate 1 and modeltype 2 are stored as given; the non-recurring date operation
            // writes modeltype 1 for its own rows.
            dyn.set("operate", 1);
            dyn.set("dataid", data.getLong("id"));
            dyn.set("modeltype", 2);
            dyn.set("creator", userId);
            dyn.set("createtime", date);
            dyn.set("bizitemgroup", Long.parseLong(bizItemGroup));
            modifyRecordList.add(dyn);

            data.set("bsed", updateDate);
            // The counter rises by one per change; for example, a record at 3 becomes 4.
            data.set("updatetimes", data.getInt("updatetimes") + 1);
            data.set("modifier", userId);
            data.set("modifytime", date);
            recordIdList.add(data.getLong("id"));
        }

        // 保存业务数据的改变
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        bizDataHelper.update(dataEntities);
        // 保存记录
        bizDataHelper.setEntityName("hsas_bizdatamodifyrecord");
        bizDataHelper.save(modifyRecordList.toArray(new DynamicObject[modifyRecordList.size()]));

        // 改变对应非周期性业务数据生效日期
        if (recordIdList != null && recordIdList.size() > 0) {
            log.info("BizDataRecordRejectOp updatebsed recordId size is:{}", recordIdList.size());
            updateBsedNonrecurData(recordIdList, updateDate, userId, date);
        }
    }

    /**
     * 业务数据记录更新生效日期时，非周期性业务数据中对应数据的生效日期也同步更改
     */
    private void updateBsedNonrecurData(List<Long> recordIdList, Date updateDate, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        // 500条记录更新一次
        Set<Long> bizDataRecordIdSet = new HashSet<Long>(batchQuerySize);
        for (Long bizDataRecordId : recordIdList) {
            bizDataRecordIdSet.add(bizDataRecordId);
            if (bizDataRecordIdSet.size() == batchQuerySize) {
                long startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, updateDate, userId, currentDate);
                log.info("BizDataRecordRejectOp updateBsedNonrecurData cycle use time:{}", System.currentTimeMillis() - startTime);
                bizDataRecordIdSet.clear();
            }
        }
        // 剩余数据更新
        long startTime = System.currentTimeMillis();
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, updateDate, userId, currentDate);
        }

        log.info("BizDataRecordRejectOp updateBsedNonrecurData use time:{}, size:{}", System.currentTimeMillis() - startTime, bizDataRecordIdSet.size());
    }

    /**
     * Loads the non-recurring rows linked to the ids and sets their bsed to the new date, with the
     * shared modifier and time. No modify record is written for these rows and their updatetimes
     * is not changed. salaryfile is loaded but not modified.
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, Date updateDate, long userId, Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        DynamicObject[] nonRecurDatas = dataHelper.query("salaryfile, bsed, modifier, modifytime", new QFilter[] {filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("bsed", updateDate);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
