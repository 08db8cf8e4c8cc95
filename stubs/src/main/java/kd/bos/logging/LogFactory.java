// Stand-in for the platform's log factory: errors go to standard error, info only with -Dkd.log=info.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                if ("info".equals(System.getProperty("kd.log"))) {
                    System.err.println("INFO " + type.getSimpleName() + ": " + message + " " + Arrays.toString(args));
                }
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message + " " + Arrays.toString(args));
            }
        };
    }
}
