// Stand-in for the platform's calculation states of a person (hsas_calperson.calstatus): "0" not
// calculated, "2" being calculated.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("0"), CALCULATING("2");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
