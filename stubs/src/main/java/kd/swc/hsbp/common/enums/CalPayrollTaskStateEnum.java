// Stand-in for the platform's payroll task states: "1" created, "9" disused.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"), DISUSED("9");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
