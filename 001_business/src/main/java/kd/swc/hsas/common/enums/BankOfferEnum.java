/*
 * Maps each bank offer state to the string code stored on pay details.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细银行报盘状态（bankofferstatus）：0 未引出，1 已引出，2 已失效
 */
public enum BankOfferEnum {
    NOT_EXPORTED("0"), EXPORTED("1"), INVALID("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 可引出报盘的状态：未引出、已失效
     */
    public static String[] getBankOfferArray() {
        // A new array is built on each call; it is used as an "in" filter, so details in either
        // state may be exported again.
        return new String[] {NOT_EXPORTED.code, INVALID.code};
    }
}
