// Stand-in for the platform's history helper: limits a filter to version rows (not the main row).
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }
}
