/*
 * Adds one error message to each pay detail that is paid, not exported, or abandoned; every other
 * detail passes.
 */
package kd.swc.hsas.opplugin.validator.paydetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ExtendedDataEntity;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 银行报盘失效校验：只可对付款状态不为已付款、银行报盘状态为已引出、未废弃的明细操作
 */
public class PayDetailBankOfferInvalidValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject payDetail = dataEntity.getDataEntity();
            // Any one condition fails the row; for example, an unpaid, exported but abandoned
            // detail fails. PAID's code is the receiver of equals, so a null status does not
            // throw.
            if (PayStateEnum.PAID.getCode().equals(payDetail.getString("paystate"))
                    || !BankOfferEnum.EXPORTED.getCode().equals(payDetail.getString("bankofferstatus"))
                    || payDetail.getBoolean("abandonedstatus")) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "只可对付款状态不为已付款、银行报盘状态为已引出、未废弃的明细操作报盘失效。",
                        "PayDetailBankOfferInvalidValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
