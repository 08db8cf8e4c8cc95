// Stand-in for the platform's operation result: how many rows were asked for, the ids that went
// through, and the validators' and the transaction's messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> allErrorInfo = new ArrayList<>();
    private boolean showMessage = true;

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
