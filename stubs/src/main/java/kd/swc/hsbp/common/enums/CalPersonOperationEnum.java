// Stand-in for the platform's calculation person operations; the key of a reverse calculation is "cancelcal".
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    CANCEL_CAL("cancelcal");

    private final String operationKey;

    CalPersonOperationEnum(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
