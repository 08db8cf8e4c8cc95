/*
 * Validates spreadsheet rows of accumulator results and saves the rows that pass as new
 * hsas_accresult records. dataImport runs three stages in order. checkNullData screens the
 * mandatory columns and gathers salary file numbers into a set that checkData then uses for its
 * bulk lookup. checkData resolves the accumulator, employee, salary file and currency against the
 * system and builds one record per row, and checkRepeatData drops rows that are duplicated in the
 * file or already stored. Throughout, a row is identified by its zero-based index in the input
 * list, which also keys the progress handler's row errors; each stage reports a row as failed when
 * it drops it, and checkRepeatData reports kept rows as successes before the save.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * Holds no instance state: every method works only on the maps and sets passed between the stages
 * and on static constants, so one instance can run dataImport repeatedly.
 */
public class AccResultImportNewPlugin {

  private static final Log logger = LogFactory.getLog(AccResultImportNewPlugin.class);

  // 工号所在行下标
  private static final int EMPNUMBER_INDEX = 0;

  // 档案所在行下标
  private static final int FILENUMBER_INDEX = 1;

  // 累加器编码
  private static final int ACCNUMBER_INDEX = 3;

  // 累加开始日期
  private static final int STARTDATE_INDEX = 6;

  // 币别
  private static final int CURRENCY_INDEX = 8;

  // 累加结果值
  private static final int RESULTVALUE_INDEX = 9;

  /**
   * Resource project name passed to every ResManager.loadKDString call that builds a localized row
   * message.
   */
  public static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

  /**
   * Offset added to a zero-based row index to give the row number shown in messages, so index 0 is
   * reported as row 5 and index 3 as row 8.
   */
  private static final int STARTLINE = 5;

  private static final String CONNECTOR = "@;@";

  /**
   * Serves as the initial instance number and adjustment seq of a new result, and also as the
   * largest number of file rows allowed to share one key in checkRepeatData.
   */
  private static final int DEFAULT_NUM = 1;

  /**
   * Value written to isadjust on each newly created result, which always carries one initial
   * adjustment entry.
   */
  private static final String ISADJUST_YES = "1";

  /**
   * Rows whose index fails a stage are left out of every later stage; when a stage leaves no rows,
   * the method returns before any transaction is opened.
   */
  public void dataImport(List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
    logger.info("dataImport begin");

    // 计薪档案编号的前置参数
    Set<String> fileNumberSet = new HashSet<String>(dataRow.size());

    // 执行导入前置检查
    Map<Integer, Map<Integer, String>> successRowMap = checkNullData(dataRow, processHandler,
        fileNumberSet);
    if (successRowMap.size() == 0) {
      logger.info("all data checkNullData no pass");
      return;
    }

    // fileNumberSet was filled by checkNullData and is read here to load and permission-check
    // salary files.
    Map<Integer, DynamicObject> successDataMap = checkData(successRowMap, processHandler,
        fileNumberSet);
    if (successDataMap.size() == 0) {
      logger.info("all data checkData no pass");
      return;
    }

    // 检查累加结果实例的重复性
    DynamicObjectCollection accResultCollect = checkRepeatData(successDataMap, processHandler);

    // The save runs in a new transaction of its own, so marking rollback on failure undoes only
    // these inserts; the rows being saved were already counted as successes in checkRepeatData.
    TXHandle txHandle = TX.requiresNew();
    try {
      SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
      // An empty collection skips the save, which happens when every remaining row failed the
      // repeat check.
      if (accResultCollect.size() > 0) {
        helper.save(accResultCollect);
      }
    } catch (Exception e) {
      logger.error("dataImport save error,", e);
      // 如果中间存库报异常了，则回滚事务
      txHandle.markRollback();
      // After the rollback mark the cause is rethrown as a business exception that carries only
      // its message; the finally block closes the handle on both paths.
      throw new KDBizException(e.getMessage());
    } finally {
      // 显式释放事务
      txHandle.close();
    }

    logger.info("dataImport end");
  }

  /**
   * 对已经正常校验的数据进行重复性检查
   * 
   * @param dataMap
   * @param processHandler
   * @return
   */
  private DynamicObjectCollection checkRepeatData(Map<Integer, DynamicObject> dataMap,
      ProgressHandler processHandler) {

    // 获取累加器id
    Set<Long> accIdSet = dataMap.values().stream().map(obj -> obj.getLong("acc"))
        .collect(Collectors.toSet());

    // 获取人员id
    Set<Long> employeeIdSet = dataMap.values().stream().map(obj -> obj.getLong("employee"))
        .collect(Collectors.toSet());

    // 获取计薪档案id
    Set<Long> fileIdSet = dataMap.values().stream().map(obj -> obj.getLong("salaryfile"))
        .collect(Collectors.toSet());

    // 获取系统中已存在的累加结果值
    Map<String, List<DynamicObject>> accResultDbMap =
        getExistAccResultMap(accIdSet, employeeIdSet, fileIdSet);

    // 获取excel中的累加结果值
    Map<String, List<DynamicObject>> tempAccMap = dataMap.values().stream()
        .collect(Collectors.groupingBy(obj -> obj.getLong("employee") + CONNECTOR
            + obj.getLong("salaryfile") + CONNECTOR + obj.getLong("acc")));
    
    // 最终保存的数据
    DynamicObject temp = null;
    // Collects the records that pass; rows rejected here are only reported to the handler and are
    // not returned.
    DynamicObjectCollection accResultCollect = new DynamicObjectCollection();
    List<DynamicObject> tempList = null;
    DynamicObjectCollection entryList = null;
    DynamicObject entryObj = null;

    // Each row is checked twice: against the file rows that share its key, and against the stored
    // records that share its key.
    for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
      temp = entry.getValue();

      String key = temp.getLong("employee") + CONNECTOR + temp.getLong("salaryfile") + CONNECTOR
          + temp.getLong("acc");

      tempList = tempAccMap.get(key);

      // When two or more rows share a key, every one of them is rejected with the group size, so
      // none of the duplicates is saved; e.g. three rows with the same employee, file and
      // accumulator each report 3, and this message carries that count instead of a row number.
      if (tempList != null && tempList.size() > DEFAULT_NUM) {
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u5f53\u524d\u4eba\u5458\u548c\u7d2f\u52a0\u5668\u5728\u6587\u4ef6\u4e2d\u5b58\u5728%s\u6761\u91cd\u590d\u7684\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]),
            tempList.size());
        processHandler.putRowError(entry.getKey(), msg);
        processHandler.incrByProgress(0, 1);
        continue;
      }

      // 判断系统中是否已存在excel中对应的累加结果值
      if (!accResultDbMap.containsKey(key)) {
        // 不存在，则设置默认值
        temp.set("instancenum", DEFAULT_NUM);
        // A new result gets instance number 1, and the current user and current time as both
        // creator and modifier.
        temp.set("creator", RequestContext.get().getCurrUserId());
        temp.set("createtime", new Date());
        temp.set("modifier", RequestContext.get().getCurrUserId());
        temp.set("modifytime", new Date());
        temp.set("isadjust", ISADJUST_YES);

        // 手动插入初始化调整记录
        entryList = temp.getDynamicObjectCollection("adjustentry");
        if (entryList == null) {
          entryList = new DynamicObjectCollection();
        }
        // The initial adjustment line records the imported, already scaled result value as its
        // amount with seq 1, so the result starts with exactly one adjustment.
        entryObj = entryList.addNew();
        entryObj.set("adjustamount", temp.getBigDecimal("resultvalue"));
        entryObj.set("adjustdescript", ResManager.loadKDString("\u521d\u59cb\u5316",
            "AccResultImportNewPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0]));
        entryObj.set("adjusttime", new Date());
        entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
        entryObj.set("seq", DEFAULT_NUM);

        accResultCollect.add(temp);

        processHandler.incrByProgress(1, 0);
      } else {
        // A key already present in the database rejects the row even when the stored record has a
        // different start date, because the key holds no dates.
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u5f53\u524d\u4eba\u5458\u548c\u7d2f\u52a0\u5668\u5728\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u76f8\u540c\u5b9e\u4f8b\u7684\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        processHandler.putRowError(entry.getKey(), msg);
        processHandler.incrByProgress(0, 1);
      }
    }

    return accResultCollect;
  }

  /**
   * Loads stored results whose employee, accumulator and salary file ids each fall in the given
   * sets, then groups them by the same three-part key that checkRepeatData builds. The three IN
   * filters can also match id combinations that appear in no file row; because grouping uses the
   * exact triple, only matching combinations are ever looked up.
   */
  private Map<String, List<DynamicObject>> getExistAccResultMap(Set<Long> accIdList,
      Set<Long> employeeIdSet, Set<Long> fileIdSet) {

    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
    // The ids are read through dotted names, so the grouping key below uses employee.id and not
    // employee.
    String fields = "id,employee.id,salaryfile.id,acc.id,startdate,enddate,resultvalue";
    QFilter qFilter = new QFilter("employee.id", "in", employeeIdSet);
    qFilter.and("acc.id", "in", accIdList);
    qFilter.and("salaryfile.id", "in", fileIdSet);
    DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {qFilter});

    return result.stream().collect(Collectors.groupingBy(obj -> obj.getLong("employee.id")
        + CONNECTOR + obj.getLong("salaryfile.id") + CONNECTOR + obj.getLong("acc.id")));
  }

  /**
   * 校验数据
   * 
   * @param dataRow
   * @param processHandler
   * @return 校验通过的集合
   */
  private Map<Integer, DynamicObject> checkData(Map<Integer, Map<Integer, String>> dataRow,
      ProgressHandler processHandler, Set<String> fileNumberSet) {

    // Maps a row index to the record built for it; only rows that pass every check below are put
    // here.
    Map<Integer, DynamicObject> successRowMap = new HashMap<Integer, DynamicObject>(dataRow.size());

    AccResultPermService permService = new AccResultPermService();

    // 获取excel中所有的累加器编码、校验其是否在系统中存在--查询所有累加器
    Set<String> accNumberSet =
        dataRow.values().stream().map(obj -> obj.get(ACCNUMBER_INDEX)).collect(Collectors.toSet());
    // Accumulators, employees, salary files and currencies are each loaded once for all rows, and
    // the permission id sets are derived from those loads, so the loop below only does map and set
    // lookups.
    Map<String, DynamicObject> existAccDataMap = permService.getAccDataMap(accNumberSet);

    // 获取应该具有权限的累加器
    Set<Long> hasPermsAccIdSet = permService.getHasPermsAccDataSet(existAccDataMap);

    // 获取excel中所有的工号、校验其是否在系统中存在--查询所有人员
    Set<String> empNumberSet =
        dataRow.values().stream().map(obj -> obj.get(EMPNUMBER_INDEX)).collect(Collectors.toSet());
    // This set is passed empty to getEmployeeDataMap and then handed to
    // getHasPermsEmployeeDataSet, so those two calls must stay in this order.
    Set<Long> employeeIdSet = new HashSet<Long>(16);// 获取累加器存在的人员Id，用于后续权限数据判断
    Map<String, List<DynamicObject>> personMap =
        permService.getEmployeeDataMap(empNumberSet, employeeIdSet);
    // 获取应该具有权限的人员
    Set<Long> hasPermsEmployeeIdSet = permService.getHasPermsEmployeeDataSet(employeeIdSet);

    // 获取excel中所有的档案、校验其是否在系统中存在
    Map<String, DynamicObject> fileMap = permService.getSalaryFileData(fileNumberSet);
    // 获取应该具有权限的人员档案
    Set<Long> hasPermsSalaryFileIdSet = permService.getHasPermsSalaryFileDataSet(fileMap);

    // 获取excel中部分币别数据，校验其是否在系统中存在--查询excel中存在的币别
    Set<String> currencyNumberSet =
        dataRow.values().stream().map(obj -> obj.get(CURRENCY_INDEX)).collect(Collectors.toSet());
    // Only currency numbers that appear in the file are queried, through getCurrencyData.
    Map<String, DynamicObject> currencyMap = getCurrencyData(currencyNumberSet);

    // Each row gets a fresh record instance of the hsas_accresult entity type, created from this
    // cached metadata.
    DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_accresult");
    String msg = null;

    boolean isCheckPass = true;

    DynamicObject accResult = null;

    Map<Integer, String> row = null;

    DynamicObject accObj = null;

    // 对每行的数据进行遍历校验
    for (Map.Entry<Integer, Map<Integer, String>> entry : dataRow.entrySet()) {
      // isCheckPass is reset for each row. A missing accumulator, a missing permission or an
      // unknown currency ends the row's checks at once; every other check records its error and
      // lets the later checks add theirs.
      row = entry.getValue();
      accResult = (DynamicObject) type.createInstance();
      isCheckPass = true;

      // 判断累加器是否存在
      accObj = existAccDataMap.get(row.get(ACCNUMBER_INDEX));
      // Without an accumulator no further check is possible, so the row is failed and counted
      // here.
      if (accObj == null) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u4e0d\u5b58\u5728\u8be5\u7d2f\u52a0\u5668\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        processHandler.putRowError(entry.getKey(), msg);
        processHandler.incrByProgress(0, 1);
        continue;
      }

      // 判断当前累加器是否在用户的权限内
      if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8be5\u7d2f\u52a0\u5668\u4e0d\u5728\u7528\u6237\u6743\u9650\u5185\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_19", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        processHandler.putRowError(entry.getKey(), msg);
        processHandler.incrByProgress(0, 1);
        continue;
      }

      // checkAccData writes employee, salary file and dates into accResult and records its own
      // errors; a false result still lets the currency and value checks run, so the row collects
      // all of its messages.
      if (!checkAccData(accObj, entry, processHandler, fileMap, accResult, hasPermsSalaryFileIdSet,
          personMap, hasPermsEmployeeIdSet)) {
        isCheckPass = false;
      }

      // Set even when checkAccData failed; a failed record is never put in the result map, so the
      // value is simply dropped.
      accResult.set("acc", accObj.getLong("id"));

      // 判断币别
      long dataTypeId = accObj.getLong("datatype.id");
      DynamicObject currency = null;
      // The currency column is used only for accumulators whose data type id is 1020; for every
      // other accumulator it is ignored and no currency is set.
      if (1020L == dataTypeId) {
        if (SWCStringUtils.isNotEmpty(row.get(CURRENCY_INDEX))) {
          currency = currencyMap.get(row.get(CURRENCY_INDEX));
          if (currency == null) {
            msg = String.format(Locale.ROOT,
                ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u4e0d\u5b58\u5728\u8be5\u5e01\u522b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                    "AccResultImportNewPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]),
                entry.getKey() + STARTLINE);
            processHandler.putRowError(entry.getKey(), msg);
            processHandler.incrByProgress(0, 1);
            // An unknown currency fails the row at once and skips the value check.
            continue;
          } else {
            // 有币别，则设置币别
            accResult.set("currency", currency.getLong("id"));
          }
        } else {
          // 无币别，找本位币
          accResult.set("currency", 1L);
        }
      }

      // 处理累加结果值，需要处理金额，按照各自精度
      BigDecimal resultValue = null;
      try {
        // new BigDecimal throws on non-numeric text, and the catch below turns that into the
        // numeric-value error; the digit counts are then checked on the raw text, not on the
        // parsed number.
        resultValue = new BigDecimal(row.get(RESULTVALUE_INDEX));

        String[] resultValueArr = row.get(RESULTVALUE_INDEX).split("\\.");
        // With exactly one dot, the integer part may have at most 13 characters and the fraction
        // at most 10; e.g. 12345678901234.5 fails because its integer part has 14 characters.
        if (resultValueArr.length == 2) {
          if (resultValueArr[0].length() > 13 || resultValueArr[1].length() > 10) {
            msg = String.format(Locale.ROOT,
                ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8f93\u5165\u6570\u5b57\u5df2\u8d85\u8fc7\u5c0f\u6570\u70b9\u4f4d\u524d13\u4f4d\u6216\u5c0f\u6570\u70b9\u4f4d\u540e10\u4f4d\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                    "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]),
                entry.getKey() + STARTLINE);

            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
          } else {
            // Scaling happens only after the length check passes, so rounding cannot rescue an
            // over-long input.
            resultValue = dealResultValueScale(accObj, dataTypeId, currency, resultValue);
            accResult.set("resultvalue", resultValue);
          }
        } else {
          // 未包含小数点，校验整数位数
          if (row.get(RESULTVALUE_INDEX).length() > 13) {
            // Without a dot the whole text is counted, including any sign, so -1234567890123 with
            // 14 characters is rejected.
            msg = String.format(Locale.ROOT,
                ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8f93\u5165\u6570\u5b57\u5df2\u8d85\u8fc7\u5c0f\u6570\u70b9\u4f4d\u524d13\u4f4d\u6216\u5c0f\u6570\u70b9\u4f4d\u540e10\u4f4d\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                    "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]),
                entry.getKey() + STARTLINE);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
          } else {
            resultValue = dealResultValueScale(accObj, dataTypeId, currency, resultValue);
            accResult.set("resultvalue", resultValue);
          }
        }
      } catch (Exception e) {
        logger.error("parse resultValue error ", e);
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u7ed3\u679c\u503c\u5fc5\u987b\u662f\u6570\u503c\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(entry.getKey(), msg);
      }

      // A failed row is counted once here; rows that pass are counted later by checkRepeatData.
      if (isCheckPass) {
        successRowMap.put(entry.getKey(), accResult);
      } else {
        processHandler.incrByProgress(0, 1);
      }
    }

    return successRowMap;
  }

  /**
   * Rounds the parsed value to the scale the accumulator allows. For data type 1020 with no
   * currency object, which includes a blank currency cell where checkData stored id 1 without
   * loading a currency, it keeps 4 places with HALF_UP, e.g. 12.34567 becomes 12.3457; with a
   * loaded currency it uses that currency's amtprecision. Every other data type takes its scale
   * from dataprecision.scale and the rounding mode that ItemDataUtils maps from dataround.id.
   */
  private BigDecimal dealResultValueScale(DynamicObject accObj, long dataTypeId,
      DynamicObject currency, BigDecimal resultValue) {
    if (1020L == dataTypeId) {
      if (currency == null) {
        // 没有币别，则应取本位币，精度保留四位
        resultValue = resultValue.setScale(4, RoundingMode.HALF_UP);
      } else {
        resultValue = resultValue.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
      }
    } else {
      resultValue =
          resultValue.setScale(accObj.getInt("dataprecision.scale"),
              ItemDataUtils.getRoundingMode(accObj.getLong("dataround.id")));
    }
    return resultValue;
  }

  /**
   * 校验累加器的信息
   * 
   * @param accObj
   * @param entry
   * @param processHandler
   * @param fileMap
   * @param accResult
   * @param hasPermsSalaryFileIdSet
   * @param personMap
   * @param hasPermsEmployeeIdSet
   * @return
   */
  private boolean checkAccData(DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry,
      ProgressHandler processHandler, Map<String, DynamicObject> fileMap, DynamicObject accResult,
      Set<Long> hasPermsSalaryFileIdSet, Map<String, List<DynamicObject>> personMap,
      Set<Long> hasPermsEmployeeIdSet) {

    // 先校验累加结果实例维度
    DynamicObjectCollection accEntry = accObj.getDynamicObjectCollection("accdimitementry");
    // Starts true and is only ever set to false, so each failing check below adds its own row
    // error; the date parse is the only early return.
    boolean isCheckPass = true;
    Map<Integer, String> row = entry.getValue();

    // 若子维度不为空，则直接报错
    if (accEntry != null && accEntry.size() > 0) {
      // An accumulator with sub-dimension entries is refused, but checking goes on so that the
      // later errors are reported as well.
      String msg = String.format(Locale.ROOT,
          ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u4e0d\u53ef\u65b0\u589e\u5e26\u6709\u7d2f\u52a0\u5b50\u7ef4\u5ea6\u7684\u7d2f\u52a0\u7ed3\u679c\u5b9e\u4f8b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
              "AccResultImportNewPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]),
          entry.getKey() + STARTLINE);
      isCheckPass = false;
      processHandler.putRowError(entry.getKey(), msg);
    }

    Map<Long, DynamicObject> employeeMap = null;
    DynamicObject person = null;
    // personMap maps an employee number to every employee record with that number; the list is
    // turned into an id map so that a salary file can pick out its matching employee.
    List<DynamicObject> tempPersonList = personMap.get(row.get(EMPNUMBER_INDEX));
    if (tempPersonList == null) {
      String msg = String.format(Locale.ROOT,
          ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u4e0d\u5b58\u5728\u8be5\u8ba1\u85aa\u4eba\u5458\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
              "AccResultImportNewPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]),
          entry.getKey() + STARTLINE);
      isCheckPass = false;
      processHandler.putRowError(entry.getKey(), msg);
      employeeMap = new HashMap<Long, DynamicObject>(0);
    } else {
      employeeMap = tempPersonList.stream()
          .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
      // By default the first employee with this number is used; for salary-file accumulators it is
      // replaced below by the employee the file points to.
      person = tempPersonList.get(0);
    }

    DynamicObject file = null;

    String accDimension = accObj.getString("accdimension");
    // A salary file is required, looked up and linked only when accdimension is 2; for any other
    // value salaryfile stays unset and the file number column is ignored.
    if ("2".equals(accDimension)) {// 计薪档案
      if (SWCStringUtils.isEmpty(row.get(FILENUMBER_INDEX))) {
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5668\u7ef4\u5ea6\u4e3a\u85aa\u8d44\u6863\u6848\u65f6\uff0c\u6863\u6848\u7f16\u53f7\u5b57\u6bb5\u5fc5\u586b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_8", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(entry.getKey(), msg);
      } else {
        // 累加器维度为计薪档案时，判断档案是否存在
        file = fileMap.get(row.get(FILENUMBER_INDEX));
        if (file == null) {
          String msg = String.format(Locale.ROOT,
              ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u4e0d\u5b58\u5728\u8be5\u85aa\u8d44\u6863\u6848\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                  "AccResultImportNewPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]),
              entry.getKey() + STARTLINE);
          isCheckPass = false;
          processHandler.putRowError(entry.getKey(), msg);
        } else {
          // 校验当前档案是否在用户的权限内
          if (!hasPermsSalaryFileIdSet.contains(file.getLong("id"))) {
            String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8be5\u85aa\u8d44\u6863\u6848\u4e0d\u5728\u7528\u6237\u6743\u9650\u5185\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                    "AccResultImportNewPlugin_20", SWC_HSAS_FORMPLUGIN, new Object[0]),
                entry.getKey() + STARTLINE);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);

          } else {
            // 判断人员是否与档案对应
            person = employeeMap.get(file.getLong("employee.id"));
            if (person == null) {
              String msg = String.format(Locale.ROOT,
                  ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8ba1\u85aa\u4eba\u5458\u4e0e\u85aa\u8d44\u6863\u6848\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                      "AccResultImportNewPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]),
                  entry.getKey() + STARTLINE);
              isCheckPass = false;
              processHandler.putRowError(entry.getKey(), msg);
            }

            // The salary file is linked even when the employee does not match, but in that case
            // the row has already failed.
            accResult.set("salaryfile", file.getLong("id"));
          }

        }
      }
    }

    // person is null when the employee number is unknown or when the file's employee did not
    // match; both cases have already recorded an error, so employee and personindexid stay unset.
    if (person != null) {
      // 校验当前人员是否在用户的权限内
      if (hasPermsEmployeeIdSet.contains(person.getLong("id"))) {
        accResult.set("employee", person.getLong("id"));
        accResult.set("personindexid", person.getLong("person.personindexid"));
      } else {
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u8be5\u8ba1\u85aa\u4eba\u5458\u4e0d\u5728\u7528\u6237\u6743\u9650\u5185\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_18", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(entry.getKey(), msg);
      }
    }
    
    // 判断日期，需要后台转换为累加开始时间、累加结束时间
    String startDateStr = row.get(STARTDATE_INDEX);
    Date startDate = null;
    try {
      // Text that does not parse as yyyy-MM-dd fails the row and returns at once, leaving the
      // start and end dates unset.
      startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
    } catch (ParseException e) {
      logger.error("parse startDate error ", e);
      String msg = String.format(Locale.ROOT,
          ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u7ef4\u62a4\u7684\u503c\u4e0d\u662f\u65e5\u671f\u7c7b\u578b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
              "AccResultImportNewPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]),
          entry.getKey() + STARTLINE);
      isCheckPass = false;
      processHandler.putRowError(entry.getKey(), msg);
      return isCheckPass;
    }
    
    String periodType = accObj.getString("periodtype");
    int startDay = accObj.getInt("startday");

    // tempCal holds the parsed date with its clock fields cleared; the periodic branches below
    // reset it to startDate before they use it.
    Calendar tempCal = Calendar.getInstance();
    tempCal.setTime(startDate);
    tempCal.set(Calendar.HOUR, 0);
    tempCal.set(Calendar.MINUTE, 0);
    tempCal.set(Calendar.SECOND, 0);

    // Custom periods are compared against the accumulator's own startdate unless startdatetype is
    // 2, in which case any entered date is accepted as the start.
    if ("4".equals(periodType)) {// 自定义周期
      if (!"2".equals(accObj.getString("startdatetype"))) {// 非累计累加
        Date accStartDate = accObj.getDate("startdate");
        // The comparison is made on yyyy-MM-dd text, so the times of day on either side do not
        // matter.
        if (!SWCStringUtils.equals(
            SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"),
            SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
          String msg = String.format(Locale.ROOT,
              ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u5fc5\u987b\u4e0e\u7d2f\u52a0\u5668\u8bbe\u7f6e\u7684\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                  "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
              entry.getKey() + STARTLINE);
          isCheckPass = false;
          processHandler.putRowError(entry.getKey(), msg);
        } else {
          accResult.set("startdate", tempCal.getTime());
          // For a custom period getEndDateValue falls through to its default branch, so the end
          // date is the fixed far-future moment and not a computed period end.
          accResult.set("enddate", getEndDateValue(startDate, periodType));
        }
      } else {// 累计累加，以录入数据的日期为累加开始日期并计算累加结束日期
        accResult.set("startdate", tempCal.getTime());
        accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
      }

    } else if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) {
      tempCal.setTime(startDate);
      // startmonth is stored one-based while Calendar.MONTH is zero-based, hence the minus one;
      // e.g. startmonth 4 gives 3, so the entered date must fall in the fourth month on startday.
      int startMonth = Integer.parseInt(accObj.getString("startmonth")) - 1;
      if ((tempCal.get(Calendar.MONTH) == startMonth && tempCal.get(Calendar.DATE) == startDay)) {
        accResult.set("startdate", tempCal.getTime());
        accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
      } else {
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u5fc5\u987b\u4e0e\u7d2f\u52a0\u5668\u8bbe\u7f6e\u7684\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(entry.getKey(), msg);
      }
    } else {// 其他周期，仅校验开始日
      // Any other period type, the monthly one included, checks only the day of the month against
      // startday.
      tempCal.setTime(startDate);
      if (tempCal.get(Calendar.DATE) != startDay) {
        String msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u5fc5\u987b\u4e0e\u7d2f\u52a0\u5668\u8bbe\u7f6e\u7684\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
            entry.getKey() + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(entry.getKey(), msg);
      } else {
        accResult.set("startdate", tempCal.getTime());
        accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
      }
    }
    
    return isCheckPass;
  }

  /**
   * Derives the end of a period that starts at startDate. By period type it adds one year, six
   * months, three months or one month, steps back one day and sets the clock to 23:59:59. E.g. a
   * monthly period starting on the 15th ends at 23:59:59 on the 14th of the next month, and a
   * quarter starting on the 1st ends on the last day of its third month. Any other type, custom
   * included, returns a fixed end built from the literals in the default branch, where month index
   * 11 is the twelfth month because Calendar months are zero-based.
   */
  private Date getEndDateValue(Date startDate, String periodType) {
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(startDate);

    if ("1".equals(periodType)) {// 年
      startCal.add(Calendar.YEAR, 1);
      startCal.add(Calendar.DAY_OF_YEAR, -1);
      startCal.set(Calendar.HOUR_OF_DAY, 23);
      startCal.set(Calendar.MINUTE, 59);
      startCal.set(Calendar.SECOND, 59);
    } else if ("5".equals(periodType)) {// 半年
      startCal.add(Calendar.MONTH, 6);
      startCal.add(Calendar.DAY_OF_YEAR, -1);
      startCal.set(Calendar.HOUR_OF_DAY, 23);
      startCal.set(Calendar.MINUTE, 59);
      startCal.set(Calendar.SECOND, 59);
    } else if ("2".equals(periodType)) {// 季度
      startCal.add(Calendar.MONTH, 3);
      startCal.add(Calendar.DAY_OF_YEAR, -1);
      startCal.set(Calendar.HOUR_OF_DAY, 23);
      startCal.set(Calendar.MINUTE, 59);
      startCal.set(Calendar.SECOND, 59);
    } else if ("3".equals(periodType)) {// 月
      startCal.add(Calendar.MONTH, 1);
      startCal.add(Calendar.DAY_OF_YEAR, -1);
      startCal.set(Calendar.HOUR_OF_DAY, 23);
      startCal.set(Calendar.MINUTE, 59);
      startCal.set(Calendar.SECOND, 59);
    } else {
      // 直接返回永无截止日期
      startCal.set(2199, 11, 31, 23, 59, 59);
    }
    return startCal.getTime();
  }

  /**
   * Loads the currencies in the set that are enabled and have status C, and maps each number to
   * its record; if two records share a number, the first one read is kept.
   */
  private Map<String, DynamicObject> getCurrencyData(Set<String> currencyNumberSet) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
    String fields = "id,number,amtprecision";
    QFilter filter = new QFilter("number", "in", currencyNumberSet);
    filter.and("enable", "=", "1");
    filter.and("status", "=", "C");
    DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
    return result.stream().collect(
        Collectors.toMap(obj -> obj.getString("number"), obj -> obj, (key1, key2) -> key1));
  }

  /**
   * 校验不能为空的字段，
   * 
   * @param dataRow
   * @param processHandler
   * @param fileNumberSet 记录校验通过的计薪档案编号
   * @return
   */
  private Map<Integer, Map<Integer, String>> checkNullData(List<Map<Integer, String>> dataRow,
      ProgressHandler processHandler, Set<String> fileNumberSet) {

    // Keyed by the row's index in dataRow; that index stays the row's identity in every later
    // stage and in the progress handler.
    Map<Integer, Map<Integer, String>> successRowMap = new HashMap<Integer, Map<Integer, String>>(16);

    String msg = null;
    Map<Integer, String> row = null;
    boolean isCheckPass = true;
    int size = dataRow.size();
    for (int index = 0; index < size; index++) {
      row = dataRow.get(index);
      // Each of the four mandatory columns is checked on its own, so one row can collect up to
      // four errors; the file number and currency columns are optional at this stage.
      isCheckPass = true;
      // 工号必填
      if (SWCStringUtils.isEmpty(row.get(EMPNUMBER_INDEX))) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u5de5\u53f7\u5fc5\u586b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]),
            index + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(index, msg);
      }

      // 累加器编码必填
      if (SWCStringUtils.isEmpty(row.get(ACCNUMBER_INDEX))) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5668\u7f16\u7801\u5fc5\u586b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]),
            index + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(index, msg);
      }

      // 累加开始日期必填
      if (SWCStringUtils.isEmpty(row.get(STARTDATE_INDEX))) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u5fc5\u586b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]),
            index + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(index, msg);
      }

      // 累加结果值必填
      if (SWCStringUtils.isEmpty(row.get(RESULTVALUE_INDEX))) {
        msg = String.format(Locale.ROOT,
            ResManager.loadKDString("\u7b2c%s\u884c\u6570\u636e\uff0c\u7d2f\u52a0\u7ed3\u679c\u503c\u5fc5\u586b\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u540e\u518d\u5f15\u5165\u6570\u636e\u3002",
                "AccResultImportNewPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]),
            index + STARTLINE);
        isCheckPass = false;
        processHandler.putRowError(index, msg);
      }

      if (isCheckPass) {
        // Only rows that pass this stage add their file numbers, with blank ones skipped, so
        // checkData loads salary files for those rows alone.
        successRowMap.put(index, row);

        // 记录检验通过的计薪档案编号，用于权限数据的获取
        if (SWCStringUtils.isNotEmpty(row.get(FILENUMBER_INDEX))) {
          fileNumberSet.add(row.get(FILENUMBER_INDEX));
        }
      } else {
        // 校验不通过的行计入失败进度
        processHandler.incrByProgress(0, 1);
      }
    }

    return successRowMap;
  }

}
