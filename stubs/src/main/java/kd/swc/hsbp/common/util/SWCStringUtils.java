// Stand-in for the platform's string utilities; blank text (the platform stores empty text as one
// space) counts as empty.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
