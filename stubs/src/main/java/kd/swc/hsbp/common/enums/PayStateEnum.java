// Stand-in for the platform's payment states of a pay detail (hsas_paydetail.paystate): "1" waiting
// for payment, "4" paid.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNPAY("1"), PAID("4");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
