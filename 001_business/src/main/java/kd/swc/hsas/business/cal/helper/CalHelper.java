/*
 * Creates IDs and report numbers for calculation records. Before a calculation, it snapshots each
 * person's current calculation status into the app cache for the record, then saves the persons as
 * calculating.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 计算记录与核算人员状态的公共方法
 */
public class CalHelper {

    /**
     * 生成计算记录ID
     */
    public static long getCalRecordPkId() {
        // The ID is taken from the long-ID sequence for table t_hsas_calrecord.
        return DB.genLongId("t_hsas_calrecord");
    }

    /**
     * 生成报表业务单号
     */
    public static String getReportNum() {
        // For example, a generated ID 12345 gives "CAL12345"; Locale.ROOT keeps the digits ASCII
        // whatever the default locale is.
        return String.format(Locale.ROOT, "CAL%d", DB.genLongId("t_hsas_calrecord_report"));
    }

    /**
     * 缓存人员原计算状态（缓存 SWC_CAL_计算记录ID），并将人员置为计算中
     */
    public static void cacheAndUpdateCalPersonStatus(List<Long> calPersonIdList, long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = helper.query("id,calstatus", new QFilter[]{new QFilter("id", "in", calPersonIdList)});
        // The map holds person ID to previous status; IDs with no matching row are simply absent.
        Map<Long, String> statusMap = new HashMap<>(persons.length);
        for (DynamicObject person : persons) {
            statusMap.put(person.getLong("id"), person.getString("calstatus"));
            person.set("calstatus", CalStateEnum.CALCULATING.getCode());
        }
        // The cache name and the key both embed the record ID; for record 7 they are "SWC_CAL_7"
        // and "cache_calPersonStatus_Key_7".
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                .put(String.format(Locale.ROOT, "cache_calPersonStatus_Key_%s", calRecordId), statusMap);
        // The old statuses are cached before this save, so the snapshot exists before any person
        // is marked calculating.
        helper.update(persons);
    }
}
