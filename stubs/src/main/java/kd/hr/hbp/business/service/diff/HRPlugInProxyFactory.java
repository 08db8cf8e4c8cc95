// Stand-in for the HR extension-point proxy factory: no extensions are installed, so the proxy calls
// the given default plug-in.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugIn, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugIn);
    }
}
