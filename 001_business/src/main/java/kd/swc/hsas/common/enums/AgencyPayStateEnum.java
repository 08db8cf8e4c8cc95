/*
 * String codes stored for the agency pay state; "0" is the single value.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细代发状态（agencypaystate）：0 未生成代发单
 */
public enum AgencyPayStateEnum {
    NOT_GENERATE("0");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
