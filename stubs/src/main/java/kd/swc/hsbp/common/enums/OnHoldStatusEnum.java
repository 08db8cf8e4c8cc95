// Stand-in for the platform's on-hold states of a pay detail (hsas_paydetail.onholdstatus, kept as
// text): 3 released; no status is stored as " ".
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_RELEASE(3);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
