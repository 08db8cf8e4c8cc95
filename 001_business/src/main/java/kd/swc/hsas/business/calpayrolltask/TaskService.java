/*
 * Checks a batch of requests for payroll-calculation tasks, then creates or reuses one task per
 * passing request and adds that request's salary files to it as calculation persons.
 * checkCreateTaskParams must run first on the same instance. It loads the groups, scenes, periods,
 * period types and salary-file versions named by the batch into instance maps. It checks each
 * request in turn and stores each passing request's related objects in paramDyObjMap under its
 * union id. When a matching task already exists, it records that task's id in existTaskIdMap.
 * createTaskAndAddPerson then reads only those two maps. The checks can also rewrite a request's
 * salary-file list and task name, and the create step uses the rewritten values.
 */
package kd.swc.hsas.business.calpayrolltask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Holds per-batch state in instance maps, so one instance serves one check-then-create sequence.
 * The scene map, the group-scene map and the scene-period map only gain entries across calls,
 * while the other loaded maps are replaced only when a query returns rows.
 */
public class TaskService {
    private static final Log logger = LogFactory.getLog(TaskService.class);
    /**
     * 参数关联的dy对象Map
     */
    private Map<String, Map<String, DynamicObject>> paramDyObjMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 档案Map
     */
    private Map<Long, List<DynamicObject>> salaryFileMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 薪资核算组Map
     */
    private Map<Long, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 核算场景Map
     */
    private Map<Long, DynamicObject> sceneMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 期间Map
     */
    private Map<Long, DynamicObject> periodMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 薪资核算组-核算场景Map
     */
    private Map<Long, List<Long>> groupSceneMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 核算场景-期间Map
     */
    private Map<Long, List<Long>> scenePeriodMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 期间类型Map
     */
    private Map<Long, DynamicObject> periodTypeMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 系统类型
     */
    private static final String SYSTEM_TYPE = "swc-hsas-business";
    /**
     * 组、场景、期间能够匹配的已存在任务ID
     */
    private Map<String, Long> existTaskIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 数据校验，返回校验失败的唯一编码与提示信息Map
     *
     * @param params
     * @return
     */
    public Map<String, String> checkCreateTaskParams(List<CreateTaskRequest> params) {
        // 返回结果
        Map<String, String> checkMsgMap = new HashMap<>(params.size());
        // 获取相关参数所有dy对象
        queryParamDyObjs(params);
        // 分组组合唯一编码
        List<String> existUniqueCodeList = new ArrayList<>(10);
        // 分组参数
        List<String> existTaskIdStrList = new ArrayList<>(10);
        // 遍历参数进行校验
        for (CreateTaskRequest param : params) {
            // The union id keys both the returned message map and paramDyObjMap, so the check for
            // repeats must run before anything is stored for the request. A repeat's message goes
            // under the shared code, so the returned map carries that code even when its first
            // request passed every check.
            String uniqueCode = param.getUnionId();
            // 组合唯一编码重复校验
            if (existUniqueCodeList.contains(uniqueCode)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组唯一编码参数重复。",
                        "TaskService_9", SYSTEM_TYPE, new Object[0]));
                continue;
            } else {
                existUniqueCodeList.add(uniqueCode);
            }
            Long payrollGroupId = param.getPayrollGroupId();
            Long payrollSceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            // 组合薪资核算组、场景、期间ID参数重复校验
            String taskParamStr = getTaskParamStr(payrollGroupId + "", payrollSceneId + "", periodId + "");
            if (existTaskIdStrList.contains(taskParamStr)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组参数重复。",
                        "TaskService_10", SYSTEM_TYPE, new Object[0]));
                continue;
            } else {
                existTaskIdStrList.add(taskParamStr);
            }
            // 必填字段校验
            boolean emptyCheck = checkMustInputParam(param);
            // A true result means at least one required value is null, empty or zero.
            if (emptyCheck) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("创建任务失败，必填字段为空。",
                        "TaskService_0", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 数据有效性校验
            String validCheckMsg = checkValid(param);
            if (SWCStringUtils.isNotEmpty(validCheckMsg)) {
                checkMsgMap.put(uniqueCode, validCheckMsg);
                continue;
            }
            // 核算场景匹配性校验
            List<Long> sceneIdList = groupSceneMap.get(payrollGroupId);
            if (sceneIdList == null || !sceneIdList.contains(param.getPayrollSceneId())) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算组与薪资核算场景不匹配。",
                        "TaskService_5", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 期间与场景匹配性校验
            List<Long> periodIdList = scenePeriodMap.get(payrollSceneId);
            // The ids listed for a scene are the ids of the rows in its period type's entry, and
            // each request's period id must be one of them.
            if (SWCListUtils.isEmpty(periodIdList) || !periodIdList.contains(periodId)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算场景与薪资期间不匹配。",
                        "TaskService_12", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 返回失败消息队列，组、场景、期间是否存在常规任务，档案是否存在常规任务中
            String taskTypeCheckMsg = checkTaskType(param);
            if (SWCStringUtils.isNotEmpty(taskTypeCheckMsg)) {
                checkMsgMap.put(uniqueCode, taskTypeCheckMsg);
                continue;
            }
            // 获取任务相关数据生成Map《param唯一编码,Map《key，DyObj》》，key=payrollgroup、payrollgroupv、payrollscene、payrollscenev、callistviewv、period、calrulev
            DynamicObject sceneDyObj = sceneMap.get(payrollSceneId);
            DynamicObject periodDyObj = periodMap.get(periodId);
            // periodDyObj cannot be null here, because checkValid already rejected any period
            // missing from periodMap.
            Date endDate = periodDyObj.getDate("enddate");
            Date startDate = periodDyObj.getDate("startdate");
            // Looks up the calculation-rule versions in force at the period's end date for the
            // scene's rule. Only the first element is used later.
            DynamicObject[] calRuleVArr =
                    PayRollTaskHelper.queryCalRuleVersionArr(sceneDyObj.getLong("calrule.id"), endDate);
            // A request fails when no version comes back or when the first version has id 0.
            if (calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0) {
                checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("创建任务失败，核算场景关联计算规则版本为空。",
                        "TaskService_6", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 薪资档案校验(档案在组内、档案在期间内)
            String salaryFileCheckMsg = checkSalaryFile(param, startDate, endDate);
            if (SWCStringUtils.isNotEmpty(salaryFileCheckMsg)) {
                checkMsgMap.put(uniqueCode, salaryFileCheckMsg);
                continue;
            }
            // Gets a fresh map for each request, so one request's objects never leak into
            // another's entry.
            Map<String, DynamicObject> singleParamDyObjMap = Maps.newHashMapWithExpectedSize(16);
            // Scene and group versions are found by boid, so these lookups return the current
            // valid version of the record rather than the record itself.
            DynamicObject sceneVObj = queryDyVObjById(payrollSceneId, "hsas_payrollscene",
                    "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal");
            DynamicObject grpVObj = queryDyVObjById(payrollGroupId, "hsas_payrollgrp", "id,name,org,country.id");
            // The rule version is looked up again by the boid of the first version found. This
            // gives the current valid version, which may differ from the version in force at the
            // period's end date.
            DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"), "hsas_calrule",
                    "id,name");
            // The list view is read by plain id, unlike the boid lookups above.
            long calListViewId = sceneVObj.getLong("callistview.id");
            DynamicObject calListViewVObj = queryDyObjById(calListViewId, "hsas_callistview", "id,name");
            // 将对象数据放到dy对象Map中,key=payrollgroup、payrollgroupv、payrollscene、payrollscenev、callistviewv、period、calrulev
            singleParamDyObjMap.put("payrollgroup", groupMap.get(payrollGroupId));
            singleParamDyObjMap.put("payrollgroupv", grpVObj);
            singleParamDyObjMap.put("payrollscene", sceneDyObj);
            singleParamDyObjMap.put("payrollscenev", sceneVObj);
            singleParamDyObjMap.put("callistviewv", calListViewVObj);
            singleParamDyObjMap.put("period", periodDyObj);
            singleParamDyObjMap.put("calrulev", ruleVObj);
            // Only requests that pass every check reach this line. createTaskAndAddPerson uses the
            // presence of this entry to decide whether to act on a request.
            paramDyObjMap.put(uniqueCode, singleParamDyObjMap);
        }
        // An empty map means every request passed. Each failing union id maps to the message of
        // the first check it failed.
        return checkMsgMap;
    }

    /**
     * 薪资档案校验(档案在组内、档案在期间内)
     *
     * @param param
     * @param startDate
     * @param endDate
     * @return
     */
    private String checkSalaryFile(CreateTaskRequest param, Date startDate, Date endDate) {
        // This list belongs to the request, so the removals below shrink the list that
        // createTaskAndAddPerson later passes to addCalPerson.
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Iterator<Long> iterator = salaryFileIdList.iterator();
        // The copy is shallow. The version objects are shared, and only each list's membership is
        // separate from salaryFileMap.
        Map<Long, List<DynamicObject>> salaryFileMapTemp = new HashMap<>(salaryFileMap.size());
        // 避免修改掉原有数据，影响下次循环
        for (Map.Entry<Long, List<DynamicObject>> entry : salaryFileMap.entrySet()) {
            List<DynamicObject> tempList = new ArrayList<>(10);
            tempList.addAll(entry.getValue());
            salaryFileMapTemp.put(entry.getKey(), tempList);
        }
        // 遍历档案ID，在薪资档案Map获取档案对象集合,判断档案在组内和在期间内
        while (iterator.hasNext()) {
            Long salaryFileId = iterator.next();
            List<DynamicObject> salaryFileObjs = salaryFileMapTemp.get(salaryFileId);
            if (SWCListUtils.isEmpty(salaryFileObjs)) {
                iterator.remove();
                continue;
            }
            Iterator<DynamicObject> fileIterator = salaryFileObjs.iterator();
            while (fileIterator.hasNext()) {
                DynamicObject salaryFileObj = fileIterator.next();
                long tempGrpId = salaryFileObj.getLong("payrollgroup.id");
                Date bsed = salaryFileObj.getDate("bsed");
                Date bsled = salaryFileObj.getDate("bsled");

                // The version is dropped when its group id differs, when it starts after the
                // period ends, or when it ends before the period starts. Touching ranges still
                // count as overlap.
                if (param.getPayrollGroupId() - tempGrpId != 0 || bsed.after(endDate) || bsled.before(startDate)) {
                    fileIterator.remove();
                }
            }
            // Drops the file id once none of its versions survive the filters.
            if (salaryFileObjs.size() == 0) {
                iterator.remove();
            }
        }
        // The request fails only when every file id was removed. Otherwise it goes on with just
        // the surviving ids.
        if (salaryFileIdList.size() == 0) {
            return ResManager.loadKDString("薪资档案与薪资核算组不匹配或者薪资档案生失效日期与期间无交集。",
                    "TaskService_8", SYSTEM_TYPE, new Object[0]);
        }
        return "";
    }

    /**
     * 返回失败消息队列，组、场景、期间是否存在常规任务，档案是否存在常规任务中
     *
     * @param param
     */
    private String checkTaskType(CreateTaskRequest param) {
        String msg = "";
        String taskType = param.getTaskType();
        // Only "0" (regular task) and "1" (additional task) are accepted. This runs before any
        // query, so other values fail without touching the database.
        if (!SWCStringUtils.equals("1", taskType) && !SWCStringUtils.equals("0", taskType)) {
            return ResManager.loadKDString("入参字段“任务类型”值非法。",
                    "TaskService_11", SYSTEM_TYPE, new Object[0]);
        }
        String uniqueCode = param.getUnionId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", "=", param.getPayrollGroupId());
        filter.and("payrollscene.id", "=", param.getPayrollSceneId());
        filter.and("period.id", "=", param.getPeriodId());
        // Loads every task with the same group, scene and period, in any state.
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,tasktype,hide", new QFilter[]{filter});
        // 组、场景、期间下不存在任务
        if (SWCListUtils.isEmpty(taskObjs)) {
            // 组、场景、期间是否存在
            if (SWCStringUtils.equals("1", taskType)) {
                // An additional task needs a regular task with the same group, scene and period. A
                // regular task with no existing match passes and is created later.
                msg = ResManager.loadKDString("创建任务失败，薪资核算组、薪资核算场景和期间对应的常规任务不存在。",
                        "TaskService_7", SYSTEM_TYPE, new Object[0]);
            }
        } else {
            List<DynamicObject> existCommonObjs = new ArrayList<>(10);
            List<DynamicObject> existAddObjs = new ArrayList<>(10);
            // Sorts the existing tasks. Every type "0" task counts as regular whatever its hide
            // flag. A type "1" task counts as a reusable additional task only when it is hidden,
            // and visible type "1" tasks are ignored.
            for (DynamicObject taskObj : taskObjs) {
                boolean hide = taskObj.getBoolean("hide");
                String type = taskObj.getString("tasktype");
                if (SWCStringUtils.equals("0", type)) {
                    existCommonObjs.add(taskObj);
                } else if (SWCStringUtils.equals("1", type) && hide) {
                    existAddObjs.add(taskObj);
                }
            }
            List<Long> salaryFileIdList = param.getSalaryFileIdList();
            List<Long> existTaskIdList = existCommonObjs.stream().map(single -> single.getLong("id"))
                    .collect(Collectors.toList());
            // 查询档案在常规任务中的核算人员
            helper = new SWCDataServiceHelper("hsas_calperson");
            // Finds the calculation persons of the requested salary files that sit in the regular
            // tasks found above.
            QFilter personFilter = new QFilter("caltask.id", "in", existTaskIdList);
            personFilter.and("salaryfile.id", "in", salaryFileIdList);
            DynamicObjectCollection personObjs =
                    helper.queryOriginalCollection("salaryfile.id,caltask.id", new QFilter[]{personFilter});
            // 新建常规任务
            if (SWCStringUtils.equals("0", taskType)) {
                // 常规任务存在时，map中加入组、场景、期间确定的记录
                if (!SWCListUtils.isEmpty(existCommonObjs) && !SWCListUtils.isEmpty(personObjs)) {
                    List<Long> existTaskIds = personObjs.stream().map(single -> single.getLong("caltask.id"))
                            .collect(Collectors.toList());
                    existTaskIdMap.put(uniqueCode, existTaskIds.get(0));
                }
            } else {
                // 是否存在常规任务中
                if (SWCListUtils.isEmpty(existCommonObjs)) {
                    msg = ResManager.loadKDString("创建任务失败，薪资核算组、薪资核算场景和期间对应的常规任务不存在。",
                            "TaskService_7", SYSTEM_TYPE, new Object[0]);
                } else {
                    // 已存在隐藏的追加任务时复用该任务
                    if (!SWCListUtils.isEmpty(existAddObjs)) {
                        // Reuses the first hidden additional task found. Tasks created by
                        // createTask are saved hidden, so an earlier additional request for the
                        // same group, scene and period is reused here.
                        existTaskIdMap.put(uniqueCode, existAddObjs.get(0).getLong("id"));
                    }
                    // An additional task may only take files that are already in a regular task,
                    // so the request fails when none of its files were found there.
                    if (SWCListUtils.isEmpty(personObjs)) {
                        msg = ResManager.loadKDString("创建任务失败，档案不存在常规任务中。",
                                "TaskService_13", SYSTEM_TYPE, new Object[0]);
                    } else {
                        // Replaces the request's list with the file ids found in regular tasks. A
                        // file that sits in several regular tasks appears once per person row.
                        List<Long> validSalaryFileIdList = personObjs.stream()
                                .map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
                        param.setSalaryFileIdList(validSalaryFileIdList);
                    }
                }
            }
        }
        // Checks the name only against saved tasks. Two requests in one batch with the same new
        // name both keep it.
        String taskName = param.getTaskName();
        if (SWCStringUtils.isNotEmpty(taskName)) {
            // 查询名称是否存在
            QFilter nameFilter = new QFilter("name", "=", taskName);
            boolean exists = new SWCDataServiceHelper("hsas_calpayrolltask").isExists(new QFilter[]{nameFilter});
            if (exists) {
                // 如果存在则填充默认名称
                String defaultName = getCalPayRollTaskDefaultName(groupMap.get(param.getPayrollGroupId()),
                        sceneMap.get(param.getPayrollSceneId()), periodMap.get(param.getPeriodId()));
                param.setTaskName(defaultName);
            }
        }
        return msg;
    }

    /**
     * 根据boid查询当前有效版本对象
     *
     * @param objVid
     * @param entity
     * @param fields
     */
    private DynamicObject queryDyVObjById(Long objVid, String entity, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Matches on boid, the id shared by all versions of one record.
        QFilter filterId = new QFilter("boid", "=", objVid);
        QFilter validFilter = new QFilter("datastatus", "=", "1");
        // Combines datastatus "1" with the history-version filter, so queryOne targets a single
        // version.
        BaseDataHisHelper.addHisVerFilter(validFilter);
        return helper.queryOne(fields, new QFilter[]{filterId, validFilter});
    }

    /**
     * 根据Id、实体名、查询字段querydy对象
     *
     * @param objId
     * @param entity
     * @param fields
     * @return
     */
    private DynamicObject queryDyObjById(Long objId, String entity, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("id", "=", objId);
        return helper.queryOne(fields, new QFilter[]{filterId});
    }

    /**
     * 数据有效性校验
     *
     * @param param
     */
    private String checkValid(CreateTaskRequest param) {
        // The maps hold only audited, enabled records. A missing entry therefore means the id is
        // unknown, unaudited or disabled.
        if (groupMap.get(param.getPayrollGroupId()) == null) {
            return ResManager.loadKDString("薪资核算组不为已审核或不可用。", "TaskService_2", SYSTEM_TYPE,
                    new Object[0]);
        }
        if (sceneMap.get(param.getPayrollSceneId()) == null) {
            return ResManager.loadKDString("薪资核算场景不为已审核或不可用。", "TaskService_3", SYSTEM_TYPE,
                    new Object[0]);
        }
        DynamicObject periodObj = periodMap.get(param.getPeriodId());
        if (periodObj == null) {
            return ResManager.loadKDString("薪资期间不为已审核或不可用。", "TaskService_4", SYSTEM_TYPE,
                    new Object[0]);
        }
        // Period types go through the same status and enable filter, so a period whose type is not
        // loaded fails here too.
        long periodTypeId = periodObj.getLong("periodtypeid");
        DynamicObject periodTypeObj = periodTypeMap.get(periodTypeId);
        if (periodTypeObj == null) {
            return ResManager.loadKDString("薪资期间类型不为已审核或不可用。", "TaskService_14", SYSTEM_TYPE,
                    new Object[0]);
        }
        return "";
    }

    /**
     * 查询参数关联的所有维度的dy对象，填充到各缓存Map中
     *
     * @param params
     */
    private void queryParamDyObjs(List<CreateTaskRequest> params) {
        List<Long> salaryFileIdList = Lists.newArrayListWithCapacity(10);
        List<Long> payrollGrpIdList = Lists.newArrayListWithCapacity(10);
        List<Long> payrollSceneIdList = Lists.newArrayListWithCapacity(10);
        List<Long> periodIdList = Lists.newArrayListWithCapacity(10);

        // Gathers the ids of every request first, so each dimension is loaded with one "in" query
        // for the whole batch rather than one query per request.
        assembleParamsIdList(params, salaryFileIdList, payrollGrpIdList, payrollSceneIdList, periodIdList);
        // 默认条件
        QFilter validFilter = new QFilter("status", "=", "C");
        validFilter.and("enable", "=", "1");
        // 加载薪资档案
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Salary files are filtered by boid, so each id can bring back several versions, which
        // checkSalaryFile then screens by group and dates.
        QFilter salaryFileFilter = new QFilter("boid", "in", salaryFileIdList);
        // 只取发放状态正常的档案
        salaryFileFilter.and("paystatus", "=", "1");
        // 排除主数据单据状态为“数据终止”的档案
        salaryFileFilter.and("salaryfile.status", "!=", "E");
        BaseDataHisHelper.addHisVerFilter(salaryFileFilter);
        salaryFileFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObjectCollection salaryFileObjs =
                helper.queryOriginalCollection("id,boid,payrollgroup.id,bsed,bsled",
                        new QFilter[]{validFilter, salaryFileFilter});
        if (!SWCListUtils.isEmpty(salaryFileObjs)) {
            // Groups the versions by boid. The map is replaced only when rows came back, so with
            // no rows it keeps whatever it held before.
            salaryFileMap =
                    salaryFileObjs.stream().collect(Collectors.groupingBy(file -> file.getLong("boid")));
        }
        helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter grpFilter = new QFilter("id", "in", payrollGrpIdList);
        DynamicObject[] grpDyObjs = helper.query("id,name,bsed,bsled,payrollsceneentry.payrollscene",
                new QFilter[]{validFilter, grpFilter});
        if (grpDyObjs != null && grpDyObjs.length > 0) {
            groupMap = Arrays.stream(grpDyObjs)
                    .collect(Collectors.toMap(grp -> grp.getLong("id"), Function.identity()));
            for (DynamicObject grpDyObj : grpDyObjs) {
                long groupId = grpDyObj.getLong("id");
                DynamicObjectCollection groupSceneObjs = grpDyObj.getDynamicObjectCollection("payrollsceneentry");
                if (SWCListUtils.isEmpty(groupSceneObjs)) {
                    continue;
                }
                // Collects the ids of the scenes listed in the group's entry, which the
                // scene-matching check compares against.
                List<Long> sceneIdList = groupSceneObjs.stream().map(single -> single.getLong("payrollscene.id"))
                        .collect(Collectors.toList());
                groupSceneMap.put(groupId, sceneIdList);
            }
        }
        helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter sceneFilter = new QFilter("id", "in", payrollSceneIdList);
        DynamicObject[] sceneDyObjs =
                helper.query("id,name,calrule,periodtype.entryentity", new QFilter[]{validFilter, sceneFilter});
        if (sceneDyObjs != null && sceneDyObjs.length > 0) {
            for (DynamicObject sceneDyObj : sceneDyObjs) {
                long sceneId = sceneDyObj.getLong("id");
                sceneMap.put(sceneId, sceneDyObj);
                // The rows of the scene's period-type entry supply the ids that the
                // period-matching check compares against.
                DynamicObjectCollection periodObjs = sceneDyObj.getDynamicObjectCollection("periodtype.entryentity");
                if (SWCListUtils.isEmpty(periodObjs)) {
                    continue;
                }
                scenePeriodMap.put(sceneId,
                        periodObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
            }
        }
        helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter periodFilter = new QFilter("id", "in", periodIdList);
        DynamicObjectCollection periodDyObjs =
                helper.queryOriginalCollection(
                        "id,name,periodcalfrequency.id,startdate,enddate,ratedate,paydate,perioddate,periodtypeid",
                        new QFilter[]{validFilter, periodFilter});
        if (!SWCListUtils.isEmpty(periodDyObjs)) {
            periodMap = periodDyObjs.stream()
                    .collect(Collectors.toMap(period -> period.getLong("id"), Function.identity()));
            // Collects the period type of each loaded period, so period types are loaded with one
            // query.
            Set<Long> periodTypeIdSet =
                    periodDyObjs.stream().map(single -> single.getLong("periodtypeid")).collect(Collectors.toSet());
            helper = new SWCDataServiceHelper("hsbs_calperiodtype");
            QFilter typeIdFilter = new QFilter("id", "in", periodTypeIdSet);
            DynamicObjectCollection periodTypeDyObjs =
                    helper.queryOriginalCollection("id,name", new QFilter[]{validFilter, typeIdFilter});
            if (!SWCListUtils.isEmpty(periodTypeDyObjs)) {
                periodTypeMap = periodTypeDyObjs.stream()
                        .collect(Collectors.toMap(single -> single.getLong("id"), Function.identity()));
            }
        }
    }

    /**
     * 组合参数ID，过滤空值和非正数的ID
     *
     * @param params
     * @param salaryFileIdList
     * @param payrollGrpIdList
     * @param payrollSceneIdList
     * @param periodIdList
     */
    private void assembleParamsIdList(List<CreateTaskRequest> params, List<Long> salaryFileIdList,
                                      List<Long> payrollGrpIdList, List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // Null or non-positive group, scene and period ids are left out, and duplicates are kept.
        // Salary-file ids are added without any filtering.
        for (CreateTaskRequest param : params) {
            List<Long> fileIdList = param.getSalaryFileIdList();
            Long grpId = param.getPayrollGroupId();
            Long sceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            if (!SWCListUtils.isEmpty(fileIdList)) {
                salaryFileIdList.addAll(fileIdList);
            }
            if (grpId != null && grpId > 0) {
                payrollGrpIdList.add(grpId);
            }
            if (sceneId != null && sceneId > 0) {
                payrollSceneIdList.add(sceneId);
            }
            if (periodId != null && periodId > 0) {
                periodIdList.add(periodId);
            }
        }
    }

    /**
     * 校验必填字段是否为空
     *
     * @param param
     */
    private boolean checkMustInputParam(CreateTaskRequest param) {
        String taskType = param.getTaskType();
        String uniqueCode = param.getUnionId();
        // A null id becomes 0 and so counts as missing. A negative id passes here but was never
        // loaded, so checkValid rejects it.
        Long payrollGroupId = (Long) ObjectUtils.defaultIfNull(param.getPayrollGroupId(), 0L);
        Long payrollSceneId = (Long) ObjectUtils.defaultIfNull(param.getPayrollSceneId(), 0L);
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Long periodId = (Long) ObjectUtils.defaultIfNull(param.getPeriodId(), 0L);
        Boolean hide = param.getHide();
        // Returns true when any required value is missing, including a null hide flag, a blank
        // union id or task type, or an empty salary-file list.
        return hide == null || SWCStringUtils.isEmpty(uniqueCode) || SWCStringUtils.isEmpty(taskType)
                || payrollGroupId == 0 || payrollSceneId == 0 || periodId == 0 || SWCListUtils.isEmpty(salaryFileIdList);
    }

    /**
     * 创建薪资任务 添加任务对应的记录
     *
     * @param params
     * @return
     */
    public List<CreateTaskResult> createTaskAndAddPerson(List<CreateTaskRequest> params) {
        // Expects checkCreateTaskParams to have run on this instance. Without it, both maps are
        // empty and the result list is empty.
        List<CreateTaskResult> resultList = new ArrayList<>(params.size());
        logger.info("existTaskIdMap:{}", existTaskIdMap.toString());
        Set<String> doneUniqueCodes = new HashSet<>(params.size());
        for (CreateTaskRequest param : params) {
            String uniqueCode = param.getUnionId();
            Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(uniqueCode);
            // Requests that failed the check get no result row at all. A repeat of a union id was
            // refused by the check, so only its first request goes on.
            if (paramObjsMap == null || paramObjsMap.size() == 0 || !doneUniqueCodes.add(uniqueCode)) {
                continue;
            }
            // A reusable task id recorded by checkTaskType skips creation, and the files are added
            // to that existing task.
            Long existTaskId = existTaskIdMap.get(uniqueCode);
            CreateTaskResult ret = new CreateTaskResult(uniqueCode);
            Long taskId = 0L;
            if (existTaskId != null) {
                taskId = existTaskId;
            } else {
                taskId = createTask(param);
                logger.info("createTask finish taskId:{}", taskId);
            }
            ret.setTaskId(taskId);
            // A task id of 0 means createTask found no loaded objects. The row is still returned,
            // with an empty person list.
            if (taskId == 0) {
                ret.setPersonIdList(new ArrayList<>(0));
            } else {
                // Adds the persons first, then updates the task's person count, so the count
                // includes this batch.
                List<Long> personIdList = addCalPerson(param.getSalaryFileIdList(), taskId);
                logger.info("addCalPerson personIdList:{}", personIdList);
                ret.setPersonIdList(personIdList);
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
            }
            resultList.add(ret);
        }
        return resultList;
    }

    /**
     * 获取核算次数
     *
     * @param payRollGroupId
     * @param payRollSceneId
     * @param payPeriodId
     * @return
     */
    public String getCalCount(Long payRollGroupId, Long payRollSceneId, Long payPeriodId, String taskType) {
        // Counts the tasks of the same type for the group, scene and period, leaving out disused
        // tasks.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGroupId);
        filter.and("payrollscene", "=", payRollSceneId);
        filter.and("period", "=", payPeriodId);
        filter.and("tasktype", "=", taskType);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        int maxCount = PayRollTaskHelper.queryTotalCalCount(filter);
        // Returns the next count as text. For example, if queryTotalCalCount gives 2, the new task
        // gets "3".
        return (maxCount + 1) + "";
    }

    /**
     * 添加核算个人
     *
     * @param salaryFileIdList
     * @param taskId
     * @return
     */
    private List<Long> addCalPerson(List<Long> salaryFileIdList, Long taskId) {
        // Calls the calculation-person service in the "hscs" application with the task id and the
        // file ids, and casts the returned object to a list of person ids.
        return (List<Long>) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
                "addCalPersonForApi", new Object[]{taskId, salaryFileIdList});
    }

    /**
     * 创建薪资任务
     *
     * @param param
     * @return
     */
    private Long createTask(CreateTaskRequest param) {
        // 组装核算任务实体
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Builds a blank task entity from the cached metadata, which fillCalTaskDy then fills.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject) type.createInstance();
        Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(param.getUnionId());
        if (paramObjsMap == null || paramObjsMap.size() == 0) {
            logger.info("createTask.paramObjsMap is null ");
            return 0L;
        }
        // The task id is generated inside fillCalTaskDy and returned from there, because saveOne's
        // result is not used.
        Long payrollTaskId = fillCalTaskDy(param, calTask);
        // 计算核算编码
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);
        // 保存核算任务实体
        TXHandle txHandle = TX.requiresNew();
        try {
            calTaskHelper.saveOne(calTask);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("TaskService.createTask error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }
        return payrollTaskId;
    }

    /**
     * 填充创建任务dy对象
     *
     * @param param
     * @return
     */
    private Long fillCalTaskDy(CreateTaskRequest param, DynamicObject calTask) {
        Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(param.getUnionId());
        DynamicObject payrollGroupInfo = paramObjsMap.get("payrollgroup");
        DynamicObject payrollGroupVInfo = paramObjsMap.get("payrollgroupv");
        DynamicObject payrollSceneInfo = paramObjsMap.get("payrollscene");
        DynamicObject payrollSceneVInfo = paramObjsMap.get("payrollscenev");
        DynamicObject calListViewVInfo = paramObjsMap.get("callistviewv");
        DynamicObject periodInfo = paramObjsMap.get("period");
        DynamicObject calRuleVInfo = paramObjsMap.get("calrulev");
        // The count is read before this task is saved, so the task does not count itself.
        String calCount = getCalCount(param.getPayrollGroupId(), param.getPayrollSceneId(), param.getPeriodId(), param.getTaskType());
        calTask.set("calcount", calCount);
        // Uses the generated id for both masterid and id.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);
        if (SWCStringUtils.isNotEmpty(param.getTaskName())) {
            calTask.set("name", param.getTaskName());
        } else {
            calTask.set("name", getCalPayRollTaskDefaultName(payrollGroupInfo, payrollSceneInfo, periodInfo));
        }
        // Every created task is hidden. This is what lets later additional requests for the same
        // group, scene and period find and reuse it.
        calTask.set("hide", Boolean.TRUE);
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        calTask.set("tasktype", param.getTaskType());
        // 薪资核算组ID
        calTask.set("payrollgroup", payrollGroupInfo.getLong("id"));

        // 所属国家
        calTask.set("country", payrollGroupVInfo.getLong("country.id"));
        // 薪资核算场景
        calTask.set("payrollscene", payrollSceneInfo.getLong("id"));
        // 核算场景版本
        calTask.set("payrollscenev", payrollSceneVInfo);
        // 核算配置表版本
        calTask.set("callistviewv", calListViewVInfo);
        // 期间
        calTask.set("period", periodInfo.getLong("id"));
        calTask.set("isautoaddperson", false);
        // 关注人员ID
        if (!SWCListUtils.isEmpty(param.getTracker())) {
            // Adds one tracker row for each user id in the request.
            copyMulBaseDataField(param.getTracker(), calTask);
        }
        // 描述信息
        calTask.set("description", "");
        // 计算规则
        calTask.set("calrule", payrollSceneVInfo.getDynamicObject("calrule"));
        // 计算规则版本ID
        calTask.set("calrulev", calRuleVInfo);
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        calTask.set("periodtype", periodTypeInfo);
        // 计算频率
        calTask.set("calfrequency", periodInfo.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", periodInfo.getDate("startdate"));
        calTask.set("ENDDATE", periodInfo.getDate("enddate"));
        calTask.set("exratedate", periodInfo.getDate("ratedate"));
        calTask.set("paydate", periodInfo.getDate("paydate"));
        // The payroll year, month, date and year display are set only when the period has a period
        // date. Otherwise they are left unset.
        Date payRollDate = periodInfo.getDate("perioddate");
        if (null != payRollDate) {
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            Calendar calendar = Calendar.getInstance();
            // Builds the first day of the payroll month, treating the value from getMonth as
            // 1-based. For example, month 3 becomes Calendar month 2, day 1.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }
        // 计算机构
        calTask.set("payrollgroupv", payrollGroupVInfo);
        // The task's org comes from the group version, not from the group record.
        calTask.set("org", payrollGroupVInfo.getDynamicObject("org"));
        // 核算后事件
        calTask.set("aftercal", payrollSceneVInfo.getString("aftercal"));
        calTask.set("tasknewmethod", "1");
        calTask.set("tasknewtplhis", null);
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        calTask.set("createtime", new Date());
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "C");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
        // The proration flag is decided from the group version id and the scene id.
        calTask.set("ishandleproration", PayRollTaskHelper
                .getProrationCalValue(payrollGroupVInfo.getLong("id"), payrollSceneInfo.getLong("id")));
        return payrollTaskId;
    }

    /**
     * 填充关注人多选基础资料字段
     *
     * @param tracker
     * @param calTask
     */
    private void copyMulBaseDataField(List<Long> tracker, DynamicObject calTask) {
        // Reads the tracker multi-basedata property and the "fbasedataid" property of its item
        // type, so rows can be built directly on the entity.
        MulBasedataProp mulBasedataProp = (MulBasedataProp) calTask.getDataEntityType().getProperties().get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp baseDataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calTask);
        for (Long userId : tracker) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            // Each user is loaded from cache by id and set on its new row. The row is added to the
            // collection before it is filled.
            DynamicObject newBaseDataObj = BusinessDataServiceHelper.loadSingleFromCache(userId,
                    baseDataProp.getDynamicComplexPropertyType());
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 获取薪资核算任务名称默认值
     *
     * @param payrollGroupInfo
     * @param payrollSceneInfo
     * @param periodInfo
     * @return
     */
    private String getCalPayRollTaskDefaultName(DynamicObject payrollGroupInfo, DynamicObject payrollSceneInfo,
                                                DynamicObject periodInfo) {
        StringJoiner taskName = new StringJoiner("-");
        taskName.add(payrollGroupInfo.getString("name"));
        taskName.add(payrollSceneInfo.getString("name"));
        taskName.add(periodInfo.getString("name"));
        // Joins the group, scene and period names with "-" and cuts the result to 255 characters.
        // For example, "G-S-P" stays as it is, while a 300-character join keeps only its first 255
        // characters.
        return taskName.toString().length() > 255 ? taskName.toString().substring(0, 255) : taskName.toString();
    }

    /**
     * 组合参数
     *
     * @param groupIdStr
     * @param sceneIdStr
     * @param periodIdStr
     * @return
     */
    private String getTaskParamStr(String groupIdStr, String sceneIdStr, String periodIdStr) {
        // Produces the same "-" joined form as the default name, but from ids. It serves only as
        // the key for finding repeats within one batch.
        StringJoiner taskParamStr = new StringJoiner("-");
        taskParamStr.add(groupIdStr);
        taskParamStr.add(sceneIdStr);
        taskParamStr.add(periodIdStr);
        return taskParamStr.toString();
    }

}
