package kd.swc.hsas.opplugin.validator.bizdatatpl;

/**
 * @Description hsas_nonrecurbizdata 非周期性业务数据 校验器：与业务数据记录同样的规则，已被薪资核算使用或已作废的数据不能更新生效日期
 */
public class NonRecurBizDataValidator extends BizDataRecordValidator {
}
