/*
 * Pay detail operation that invalidates bank offers. It loads the fields the validator and the
 * update need, registers the validator, and inside the transaction sets each detail's status to
 * invalid with the reason passed as an operation variable.
 */
package kd.swc.hsas.opplugin.web.paydetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.opplugin.validator.paydetail.PayDetailBankOfferInvalidValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 发放明细银行报盘失效（batch_bankoffer_invalid）：报盘状态置为已失效并记录失效原因
 */
public class PayDetailBankOfferInvalidOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The validator reads paystate, bankofferstatus and abandonedstatus, and the transaction
        // writes invalidreason, so all four must be loaded.
        event.getFieldKeys().add("paystate");
        event.getFieldKeys().add("bankofferstatus");
        event.getFieldKeys().add("abandonedstatus");
        event.getFieldKeys().add("invalidreason");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PayDetailBankOfferInvalidValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 失效原因由列表经操作参数 invalidReason 传入
        String invalidReason = getOption().getVariableValue("invalidReason");
        DynamicObject[] payDetails = e.getDataEntities();
        for (DynamicObject payDetail : payDetails) {
            payDetail.set("bankofferstatus", BankOfferEnum.INVALID.getCode());
            // Every detail in the batch gets the same reason.
            payDetail.set("invalidreason", invalidReason);
        }
        // The changed status and reason are written through the data service in this same step.
        new SWCDataServiceHelper("hsas_paydetail").update(payDetails);
    }
}
