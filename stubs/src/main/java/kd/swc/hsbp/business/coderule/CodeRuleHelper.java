// Stand-in for the platform's code rules: the next free number of the entity, as ENTITY-0001.
package kd.swc.hsbp.business.coderule;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CodeRuleHelper {
    public static String getNumber(DynamicObject obj, Long orgId) {
        String entity = obj.getDataEntityType().getName();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        int next = helper.count(new QFilter[0]);
        String number;
        do {
            number = String.format(Locale.ROOT, "%s-%04d", prefix, ++next);
        } while (helper.isExists(new QFilter[]{new QFilter("number", "=", number)}));
        return number;
    }
}
