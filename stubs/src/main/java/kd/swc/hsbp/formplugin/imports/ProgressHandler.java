// Stand-in for the platform's import progress: keeps each row's errors and the success and failure counts.
package kd.swc.hsbp.formplugin.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {
    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();
    private int successCount;
    private int failCount;

    public void putRowError(int rowIndex, String message) {
        rowErrors.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(message);
    }

    public void incrByProgress(int success, int fail) {
        successCount += success;
        failCount += fail;
    }

    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }
}
