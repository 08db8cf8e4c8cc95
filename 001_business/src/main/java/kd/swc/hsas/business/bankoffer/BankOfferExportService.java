/*
 * Exports pay details to the bank. It creates one bank offer record per selected template, each
 * listing every eligible pay detail, then marks those details exported and links them to a record.
 * Progress counters are kept in the app cache named after recordId, so the outcome can be read
 * under that name.
 */
package kd.swc.hsas.business.bankoffer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 银行报盘引出
 */
public class BankOfferExportService {

    /**
     * 校验发放明细仍为待付款、未引出，按所选报盘模板各生成一条报盘记录，明细置为已引出；
     * 进度（total、exported、failed）存于应用缓存 SWC_BANKOFFER_recordId
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectTplList,
            String recordId) {
        // For example, recordId "R1" gives the cache name "SWC_BANKOFFER_R1".
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", QCP.in, payDetailIds);
        // A detail is eligible only if it is unpaid and its bank offer status is not exported or
        // invalid; already exported details are excluded.
        filter.and("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        filter.and("bankofferstatus", QCP.in, BankOfferEnum.getBankOfferArray());
        DynamicObject[] payDetails = helper.query("id,bankofferstatus,bankofferlog", new QFilter[] {filter});
        appCache.put("total", payDetailIds.size());
        // Requested IDs that are missing or ineligible count as failed; for example, 5 IDs with 3
        // eligible gives failed 2.
        appCache.put("failed", payDetailIds.size() - payDetails.length);
        appCache.put("exported", 0);
        // With nothing eligible, no record is saved and exported stays 0.
        if (payDetails.length == 0) {
            return;
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bankofferrrec");
        DynamicObject record = null;
        for (BankOfferSelectTplDTO tpl : selectTplList) {
            // Each template gets its own new record, numbered by the code rule.
            record = recordHelper.generateEmptyDynamicObject();
            record.set("number", CodeRuleHelper.getNumber(record, null));
            record.set("bankoffertpl", tpl.getBankOfferTplId());
            for (DynamicObject payDetail : payDetails) {
                // Every template's record lists the same eligible details, one entry row per
                // detail.
                record.getDynamicObjectCollection("entryentity").addNew().set("paydetail", payDetail.getLong("id"));
            }
            recordHelper.saveOne(record);
        }
        // 明细的报盘记录取最后一个模板的记录
        for (DynamicObject payDetail : payDetails) {
            payDetail.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
            payDetail.set("bankofferlog", record);
        }
        // The details are written in one batch only after all records are saved, and exported is
        // set only after that write, so a failure leaves it at 0.
        helper.update(payDetails);
        appCache.put("exported", payDetails.length);
    }
}
