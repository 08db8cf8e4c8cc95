/*
 * Looks up accumulators, payroll employees and salary files by their numbers, then narrows their
 * IDs to those whose org is within the current user's permitted orgs. The lookup methods return
 * maps keyed by number. The permission methods take those maps, or the employee ID set that
 * getEmployeeDataMap fills, and run a second query per entity. Lookups must therefore run before
 * the matching permission check.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 累加结果引入：累加器、计薪人员、薪资档案的查询及数据权限
 */
public class AccResultPermService {

    /**
     * Only these properties are selected, so an accumulator in the returned map carries just these
     * fields; reading any other field needs it added here.
     */
    private static final String ACC_FIELDS = "id,number,datatype.id,dataprecision.scale,dataround.id,accdimension,"
            + "accdimitementry,periodtype,startdatetype,startdate,startmonth,startday";

    /**
     * 按编码查询已启用、已审核的累加器
     */
    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        QFilter filter = new QFilter("number", "in", accNumberSet);
        // Disabled or unaudited accumulators are filtered out here, so a caller cannot tell them
        // apart from a number that does not exist at all.
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        return byNumber(new SWCDataServiceHelper("hsas_accumulator").query(ACC_FIELDS, new QFilter[] {filter}));
    }

    /**
     * 按工号查询计薪人员（一个工号可对应多个），其ID放入idSet
     */
    public Map<String, List<DynamicObject>> getEmployeeDataMap(Set<String> empNumberSet, Set<Long> idSet) {
        // Several employees may share one number, so the map value is a list rather than a single
        // object.
        DynamicObject[] employees = new SWCDataServiceHelper("hsas_employee").query("id,number,person.personindexid",
                new QFilter[] {new QFilter("number", "in", empNumberSet)});
        Map<String, List<DynamicObject>> employeeMap = new HashMap<>(16);
        for (DynamicObject employee : employees) {
            // idSet is an out parameter that collects the ID of every employee found, across all
            // numbers, ready for getHasPermsEmployeeDataSet.
            idSet.add(employee.getLong("id"));
            employeeMap.computeIfAbsent(employee.getString("number"), key -> new ArrayList<>()).add(employee);
        }
        return employeeMap;
    }

    /**
     * 按档案编号查询薪资档案
     */
    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        return byNumber(new SWCDataServiceHelper("hsas_salaryfile").query("id,number,employee.id",
                new QFilter[] {new QFilter("number", "in", fileNumberSet)}));
    }

    /**
     * 用户有数据权限的累加器ID
     */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> accMap) {
        // The IDs come from the map values, so the accMap produced by getAccDataMap is the
        // expected input.
        return getHasPermIds("hsas_accumulator", ids(accMap.values()));
    }

    /**
     * 用户有数据权限的计薪人员ID
     */
    public Set<Long> getHasPermsEmployeeDataSet(Set<Long> employeeIdSet) {
        return getHasPermIds("hsas_employee", employeeIdSet);
    }

    /**
     * 用户有数据权限的薪资档案ID
     */
    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> fileMap) {
        return getHasPermIds("hsas_salaryfile", ids(fileMap.values()));
    }

    /**
     * 所给ID中，组织在当前用户数据权限内的
     */
    private Set<Long> getHasPermIds(String entityName, Set<Long> idSet) {
        QFilter filter = new QFilter("id", "in", idSet);
        // An ID is kept only if its row exists and its org is in the permitted set; a nonexistent
        // ID and a forbidden ID both simply go missing from the result.
        filter.and("org", "in", SWCPermissionServiceHelper.getPermOrgIds(entityName));
        return ids(Arrays.asList(new SWCDataServiceHelper(entityName).query("id", new QFilter[] {filter})));
    }

    private static Set<Long> ids(Collection<DynamicObject> objs) {
        // A HashSet is built, so duplicate IDs collapse and the order of the input is not kept.
        return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    private static Map<String, DynamicObject> byNumber(DynamicObject[] objs) {
        // If two rows share a number, the merge function keeps whichever comes first in the query
        // result; without it, toMap would throw IllegalStateException on the duplicate key.
        return Arrays.stream(objs).collect(
                Collectors.toMap(obj -> obj.getString("number"), Function.identity(), (first, second) -> first));
    }
}
