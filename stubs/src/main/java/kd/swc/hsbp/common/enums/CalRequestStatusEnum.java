// Stand-in for the platform's calculation request statuses: "1" in progress, "2" finished.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    DOING("1"), FINISH("2");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
