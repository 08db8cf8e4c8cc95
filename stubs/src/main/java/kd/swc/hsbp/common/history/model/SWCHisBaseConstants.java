// Stand-in for the platform's history constants: the datastatus codes of valid versions ("1" in
// effect, "2" to take effect).
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
