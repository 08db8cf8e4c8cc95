/*
 * Refuses, row by row, any business-data row whose usagecount is above zero or whose auditstatus
 * is F, and names the row by identifynumber in the message. Rows passing both checks get no
 * message. The usage check runs first, so a row that is both used and abandoned reports only the
 * usage message.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ExtendedDataEntity;

/**
 * @Description hsas_bizdatarecord 业务数据记录表 校验器：已被薪资核算使用或已作废的数据不能打回、不能更新生效日期
 */
public class BizDataRecordValidator extends AbstractValidator {

    /**
     * 作废状态
     */
    private static final String AUDIT_STATUS_ABANDON = "F";

    /**
     * 逐条校验：被拒绝的数据带着它的识别号报错并退出本次操作，其余数据继续
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject data = rowDataEntity.getDataEntity();
            String identifyNumber = data.getString("identifynumber");
            // Any positive count refuses the row; zero passes this check.
            if (data.getInt("usagecount") > 0) {
                addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("业务数据“%s”已被薪资核算使用，不能操作。",
                        "BizDataRecordValidator_0", "swc-hsas-opplugin"), identifyNumber));
            } else if (AUDIT_STATUS_ABANDON.equals(data.getString("auditstatus"))) {
                addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("业务数据“%s”已作废，不能操作。",
                        "BizDataRecordValidator_1", "swc-hsas-opplugin"), identifyNumber));
            }
        }
    }
}
