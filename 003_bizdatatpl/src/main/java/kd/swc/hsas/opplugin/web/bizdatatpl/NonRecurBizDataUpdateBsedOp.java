/*
 * Changes the effective date of non-recurring business data on "donothing_updatebsed" and writes
 * one modify record per row to "hsas_bizdatamodifyrecord". NonRecurBizDataValidator is registered
 * to check the rows before the transaction. The date comes from the variable "updatebsed" and is
 * parsed once; a parse failure becomes a KDBizException before any write. For each row the old
 * date is captured, a modify record is built, and the date is replaced, the counter raised and the
 * row stamped. The rows are then updated and the records saved through one helper re-pointed
 * between entities, with each step timed and logged.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description hsas_nonrecurbizdata 非周期性业务数据 操作：更新生效日期
 */
public class NonRecurBizDataUpdateBsedOp extends SWCDataBaseOp {
    public static final Log log = LogFactory.getLog(NonRecurBizDataUpdateBsedOp.class);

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
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("auditstatus");
    }

    /**
     * 向操作中添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 添加校验器
        args.addValidator(new NonRecurBizDataValidator());
    }

    /**
     * 在事务中完成所有的数据回写操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long currentTime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("NonRecurBizDataUpdateBsedOp batch size is:" + dataEntities.length);
        // Any other operation key leaves the data unchanged and only logs timing.
        switch(operationKey) {
            case "donothing_updatebsed":
                long startTime = System.currentTimeMillis();
                updateBsedAndUpdateTimes(dataEntities);
                log.info("NonRecurBizDataUpdateBsedOp beginOperationTransaction total use time:" + (System.currentTimeMillis() - startTime));
                break;
            default:
                break;
        }
        log.info("NonRecurBizDataUpdateBsedOp total use time:" + (System.currentTimeMillis() - currentTime));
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
            // afterUpdate is the "yyyy-MM-dd" text of the parsed date, shared by every modify
            // record in the batch.
            updateDate = SWCDateTimeUtils.parseDate(updatebsed);
            afterUpdate = SWCDateTimeUtils.format(updateDate, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.toString());
            throw new KDBizException(e.getMessage());
        }
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // 存记录的列表
        List<DynamicObject> recordList = new ArrayList<>(dataEntities.length);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
        for (DynamicObject data : dataEntities) {
            // 在改变生效日期之前保存生效日期
            String beforeUpdateBsed = SWCDateTimeUtils.format(data.getDate("bsed"), "yyyy-MM-dd");
            DynamicObject dyn = (DynamicObject) dataEntityType.createInstance();
            dyn.set("salaryfile", data.get("salaryfile"));
            dyn.set("bizdatanum", data.get("identifynumber"));
            // Unlike the business data record operation, this copies bizitem, sets modeltype 1 and
            // writes no bizitemgroup.
            dyn.set("bizitem", data.get("bizitem"));
            dyn.set("updatefield", ResManager.loadKDString("生效日期", "NonRecurBizDataUpdateBsedOp_01", "swc-hsas-opplugin", new Object[0]));
            dyn.set("beforeupdate", beforeUpdateBsed);
            dyn.set("afterupdate", afterUpdate);
            dyn.set("description", description);
            dyn.set("datasources", data.get("datasources"));
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);
            dyn.set("operate", 1);
            dyn.set("dataid", data.getLong("id"));
            dyn.set("modeltype", 1);
            dyn.set("creator", userId);
            dyn.set("createtime", date);
            recordList.add(dyn);

            data.set("bsed", updateDate);
            // The counter rises by one per change; for example, 0 becomes 1.
            data.set("updatetimes", data.getInt("updatetimes") + 1);
            data.set("modifier", userId);
            data.set("modifytime", date);
        }

        long currentTime = System.currentTimeMillis();
        // 保存业务数据的改变
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // The rows must be updated while the helper still points at "hsas_nonrecurbizdata";
        // setEntityName below redirects the same helper to the modify-record entity.
        bizDataHelper.update(dataEntities);
        long currentTime2 = System.currentTimeMillis();
        log.info("NonRecurBizDataUpdateBsedOp updata HSAS_NONRECURBIZDATA total use time:" + (currentTime2 - currentTime));

        // 保存记录
        bizDataHelper.setEntityName("hsas_bizdatamodifyrecord");
        // Saves one modify record per row in the batch, all stamped with the same user and time as
        // the rows.
        bizDataHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
        log.info("NonRecurBizDataUpdateBsedOp save record total use time:" + (System.currentTimeMillis() - currentTime2));
    }
}
