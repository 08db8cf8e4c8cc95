// Stand-in for the platform's list utilities.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
