// Stand-in for the HR extension-point proxy: calls the default plug-in (no extension replaces it).
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T plugIn;

    HRPluginProxy(T plugIn) {
        this.plugIn = plugIn;
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(plugIn);
    }
}
