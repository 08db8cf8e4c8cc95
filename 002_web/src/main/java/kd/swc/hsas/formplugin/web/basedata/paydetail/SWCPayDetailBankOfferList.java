/*
 * Drives the bank offer export and bank offer invalidation flows for a pay detail list, plus
 * shortcuts to the offer template and offer record lists. beforeDoOperation intercepts the
 * placeholder operations, counts how many selected rows qualify, shows a message or a modal dialog
 * and then cancels the operation itself. Each dialog reports back through closedCallBack or
 * confirmCallBack, which opens the next step. The page cache carries the eligible count and the
 * eligible ids from beforeDoOperation to operationExportData. Invalidation runs as: confirm,
 * reason dialog, then the batch invalidation operation, whose outcome afterDoOperation summarises.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin;
import kd.swc.hsas.business.bankoffer.BankOfferExportService;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行报盘及列表插件
 *
 */
public class SWCPayDetailBankOfferList extends AbstractListPlugin {

    /**
     * 银行报盘操作
     */
    private static final String BANK_OFFER = "donothing_bankoffer";

    /**
     * 银行报盘-多请求表单
     */
    private static final String BANK_OFFERMUL = "donothing_bankoffermul";

    /**
     * 银行报盘失效操作
     */
    private static final String BANK_OFFER_INVALID = "donothing_bankoffer_invalid";

    /**
     * 报盘记录入口
     */
    private static final String BANK_OFFER_LOG = "donothing_openlog";

    /**
     * 报盘模板入口
     */
    private static final String BANK_OFFER_TPL = "donothing_opentpl";

    /**
     * 银行报盘失效操作
     */
    private static final String OP_BANK_OFFER_INVALID = "batch_bankoffer_invalid";

    /**
     * 银行报盘失效原因回调ID
     */
    private static final String CALLBACKID_BANKOFFERINVALIDREASON = "callbackid_bankofferinvalidreason";

    /**
     * 银行报盘信息选择回调ID
     */
    private static final String CALLBACKID_BANKOFFERSELECT = "callbackid_bankofferselect";

    /**
     * 银行报盘二次确认回调ID
     */
    private static final String CALLBACKID_BANKOFFERSECOND = "callbackid_bankoffersecond";

    /**
     * 银行报盘二次确认回调ID-多请求
     */
    private static final String CALLBACKID_BANKOFFERSECONDMUL = "callbackid_bankoffersecondMul";

    /**
     * 导出进度回调ID
     */
    private static final String CALLBACKID_BANKOFFEREXPORT = "callbackid_bankofferexport";

    /**
     * 银行报盘失效二次确认回调ID
     */
    private static final String CALLBACKID_BANKOFFERINVALIDSECOND = "callbackid_bankofferinvalidsecond";

    /**
     * 导出总记录数
     */
    private static final  String BANKOFFERNUM = "bankOfferNum";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection coll = args.getListSelectedData();
        Object[] ids = coll.getPrimaryKeyValues();
        switch (operateKey) {
            case BANK_OFFER:
            case BANK_OFFERMUL:
                // totalNum counts every selected row, while enableNum counts only rows that pass
                // the eligibility query. For example, 10 selected rows with 7 eligible give
                // totalNum 10 and enableNum 7, so the second confirmation dialog opens for the 3
                // excluded rows.
                int totalNum = ids.length;
                DynamicObjectCollection bankOfferCol = this.getBankOfferColByIds(ids);
                int enableNum = bankOfferCol.size();
                // openConfirmForm cancels args on every path, so the placeholder operation itself
                // never goes on; the flow continues only through dialogs and callbacks.
                this.openConfirmForm(totalNum, enableNum, args);
                // The count and the comma-joined eligible ids are read back in operationExportData
                // when a later callback starts the export. They are written even when enableNum is
                // 0, in which case the ids value is an empty string.
                this.getView().getPageCache().put(BANKOFFERNUM, String.valueOf(enableNum));
                List<String> list = bankOfferCol.stream().map(bankOffer -> bankOffer.getString("id")).collect(Collectors.toList());
                this.getView().getPageCache().put("ids", String.join(",", list));
                break;
            case BANK_OFFER_INVALID:
                // checkInvalidValue cancels args on every path, so actual invalidation happens
                // only after the confirm and reason dialogs, through OP_BANK_OFFER_INVALID.
                int enableInvalidNum = this.getBankOfferInvalidCountByIds(ids);
                this.checkInvalidValue(enableInvalidNum, args);
                break;
            case BANK_OFFER_TPL:
                // Without view permission the args are cancelled and the isCancel check below
                // skips opening the list.
                this.checkViewPermByUserId("hsas_bankoffertpl", args);
                if (args.isCancel()) {
                    break;
                }
                ListShowParameter show = new ListShowParameter();
                show.setBillFormId("hsas_bankoffertpl");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(show);
                break;
            case BANK_OFFER_LOG:
                this.checkViewPermByUserId("hsas_bankreportlog", args);
                if (args.isCancel()) {
                    break;
                }
                // Opens the offer record list only after the same permission check passes.
                this.openExportLogForm("hsas_bankreportlog");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_BANK_OFFER_INVALID:
                // OP_BANK_OFFER_INVALID is the operation invoked by operationInvalidData. Its
                // default message is hidden and replaced by this plugin's own summary.
                OperationResult operationResult = args.getOperationResult();
                operationResult.setShowMessage(false);
                // Bill count minus successful ids gives the failures. For example, 5 processed
                // with 3 successes shows a result form reading 5 total, 3 succeeded, 2 failed,
                // while 5 of 5 shows only a success notification.
                int totalNum = operationResult.getBillCount();
                int enableNum = operationResult.getSuccessPkIds().size();
                this.openInvalidConfirmForm(totalNum, enableNum);
                // Refreshes the list so that the changed offer statuses show at once.
                this.getView().invokeOperation("refresh");
                break;
            case BANK_OFFER_INVALID:
                break;
            default:break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the offer-record number column is handled; clicks on other hyperlink fields keep
        // the default behaviour.
        if (SWCStringUtils.equals("bankofferlog_number", args.getHyperLinkClickEvent().getFieldName())){
            // Default handling is cancelled before the permission check, so a user without view
            // permission gets nothing opened at all.
            args.setCancel(true);
            // 验证权限
            if (!SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_bankreportlog")) {
                return;
            }
            IListView listView = (IListView) this.getView();
            Long payDetailId = (Long) listView.getFocusRowPkId();

            final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
            // Finds every bank offer record whose entry rows reference the focused pay detail; one
            // detail may appear in several records.
            QFilter filter = new QFilter("entryentity.paydetail", "=", payDetailId);
            DynamicObject[] dynamicObjects = helper.query("id", new QFilter[] {filter});

            // No matching record means the link target is gone, so an error is shown instead of an
            // empty list.
            if(dynamicObjects.length == 0){
                String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CalPayrollTaskList_0",
                        "swc-hsas-formplugin", new Object[] {});
                this.getView().showErrorNotification(errorTips);
                return;
            }

            List<Long> logIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());

            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_bankreportlog");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The opened record list receives the record ids under this key and is expected to use
            // them to preselect its rows.
            show.setCustomParam("defaultLogNumbers", logIds);
            this.getView().showForm(show);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACKID_BANKOFFERSECOND:
                // A null return means the dialog closed without data and is treated as a cancel. A
                // non-null map is expected to carry a Boolean isOk.
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && (Boolean) returnData.get("isOk")) {
                    // After the user accepts the partial-eligibility warning, the single-template
                    // selection form opens.
                    this.openBankOfferSelectForm();
                }
                break;
            case CALLBACKID_BANKOFFERSECONDMUL:
                Map<String, Object> returnData1 = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData1 != null && (Boolean) returnData1.get("isOk")) {
                    // Same as above, but opens the multi-template selection form for the
                    // multi-request operation.
                    this.openBankOfferSelectMulForm();
                }
                break;
            case CALLBACKID_BANKOFFERINVALIDREASON:
                Map<String, Object> returnData2 = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData2 != null && (Boolean) returnData2.get("isOk")) {
                    // The reason typed in the reason dialog is passed on to the batch invalidation
                    // operation.
                    this.operationInvalidData((String)returnData2.get("reason"));
                }
                break;
            case CALLBACKID_BANKOFFERSELECT:
                Map<String, Object> returnData3 = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData3 != null && (Boolean) returnData3.get("isOk")) {
                    // The selection dialog returns the chosen templates under bankOfferData; these
                    // drive the export.
                    List<BankOfferSelectTplDTO> selectBankList = (List<BankOfferSelectTplDTO>)returnData3.get("bankOfferData");
                    this.operationExportData(selectBankList);
                }
                break;
            case CALLBACKID_BANKOFFEREXPORT:
                // Closing the export progress dialog refreshes the list so that updated offer
                // statuses appear.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_BANKOFFERINVALIDSECOND:
                // Only an explicit Yes goes on to the reason dialog; any other answer ends the
                // invalidation flow.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.openForm(null, "hsas_bankofferinvareason", CALLBACKID_BANKOFFERINVALIDREASON);
                }
                break;
            default:
                break;
        }
    }

    private void checkViewPermByUserId(String entityName, BeforeDoOperationEventArgs args){
        // Checks view permission for the given entity under a fixed app id. A null args skips the
        // cancel step, leaving only the returned flag unused.
        boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", entityName);
        if (!permFlag && args != null) {
            args.setCancel(true);
        }
    }

    private void operationExportData(List<BankOfferSelectTplDTO> selectBankList){
        String totalNum = this.getView().getPageCache().get(BANKOFFERNUM);
        // A fresh recordId ties together the page cache entry, the app cache key, the background
        // task map, the progress dialog and the export service call.
        String recordId = UUID.randomUUID().toString();
        this.getView().getPageCache().put("recordId", recordId);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));
        String ids = this.getView().getPageCache().get("ids");
        // Rebuilds the eligible ids from the comma-joined string that beforeDoOperation stored in
        // the page cache.
        List<Long> idList = Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());
        Map<String, Object> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("recordId", recordId);
        // Template names are joined with commas only to build the background task's display name.
        List<String> collect = selectBankList.stream().map(BankOfferSelectTplDTO::getBankOfferTplName)
                .collect(Collectors.toList());
        String bankOfferTplName = String.join(",", collect);
        // The background task and the progress dialog are set up before the export service runs;
        // all of them share the same map with totalNum and recordId.
        this.createBackgroundTask(appCache, bankOfferTplName, map);
        this.openForm(map, "hsas_exportbankprogress", CALLBACKID_BANKOFFEREXPORT);
        BankOfferExportService service = new BankOfferExportService();
        // The export service receives the eligible pay detail ids, the chosen templates and the
        // recordId that the progress dialog also holds.
        service.checkPayDetailByBankOfferTpl(idList, selectBankList, recordId);
    }

    private void operationInvalidData(String invalidReason){
        OperateOption operateOption = OperateOption.create();
        // The reason travels as the operation option variable invalidReason, so the invalidation
        // operation can read it. The operation's outcome then arrives in afterDoOperation.
        operateOption.setVariableValue("invalidReason", invalidReason);
        this.getView().invokeOperation(OP_BANK_OFFER_INVALID, operateOption);
    }

    private int getBankOfferInvalidCountByIds(Object[] ids){
        // Filters are combined as id IN ids AND paystate not PAID AND bankofferstatus EXPORTED AND
        // (abandonedstatus false OR null). The and calls add conditions to f1 in place.
        QFilter f1 = new QFilter("id", QCP.in, ids);
        QFilter f2 = new QFilter("paystate", QCP.not_equals, PayStateEnum.PAID.getCode());
        QFilter f3 = new QFilter("bankofferstatus", QCP.equals, BankOfferEnum.EXPORTED.getCode());
        QFilter f4 = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        QFilter f5 = new QFilter("abandonedstatus", QCP.is_null, null);
        f4.or(f5);
        f1.and(f2);
        f1.and(f3);
        f1.and(f4);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Returns only a count; the ids themselves are not needed because the batch operation
        // works on the list selection.
        return helper.count(new QFilter[]{f1});
    }

    private void checkInvalidValue(int enableNum, BeforeDoOperationEventArgs args){
        // Zero eligible rows stops the flow with an error explaining the invalidation conditions.
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.loadKDString("报盘失效失败，只可对付款状态不为已付款、银行报盘状态为已引出、未废弃的明细操作报盘失效。",
                    "SWCPayDetailBankOfferList_1",
                    "swc-hsas-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        // The confirm warns against duplicate payment; its answer returns through confirmCallBack
        // under CALLBACKID_BANKOFFERINVALIDSECOND.
        this.getView().showConfirm(
                ResManager.loadKDString("请确认明细在报盘文件中均未付款，避免重复支付！报盘失效后，可对明细进行再次引出报盘或对接出纳付款。确定继续？",
                        "SWCPayDetailBankOfferList_5",
                        "swc-hsas-formplugin", new Object[] {}),
                MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALLBACKID_BANKOFFERINVALIDSECOND));
        args.setCancel(true);
    }

    private void openInvalidConfirmForm(int totalNum, int enableNum){
        // For example, totalNum 4 and enableNum 4 give 0 failures and only a success notification;
        // any failure opens the detailed result form instead.
        int unEnableNum = totalNum - enableNum;
        if (0 == unEnableNum) {
            this.getView().showSuccessNotification(ResManager.loadKDString("报盘失效成功。",
                    "SWCPayDetailBankOfferList_2", "swc-hsas-formplugin",
                    new Object[] {}));
            return ;
        }
        this.openInvalidResultForm(totalNum, enableNum, unEnableNum);
    }

    private DynamicObjectCollection getBankOfferColByIds(Object[] ids){
        // These three filters can be replaced by an extension. The pay state must be unpaid, the
        // cash integration field on the pay subject history must equal a single space, and the
        // hold status must be released or a single space.
        QFilter payStateFilter = new QFilter("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        QFilter paySubjectFilter = new QFilter("paysubjecthis.cashintergration", QCP.equals, " ");
        QFilter onHoldFilter = new QFilter("onholdstatus", QCP.equals, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        // The or call adds the blank hold status as an alternative inside the same filter, so the
        // map keeps one entry for onholdstatus.
        onHoldFilter.or(new QFilter("onholdstatus", QCP.equals," "));
        // 可由扩展插件替换的过滤条件，按字段归类
        Map<String, QFilter> fieldFilterMap = new HashMap<>(16);
        // Keys are the filter property names, so an extension replaces or removes a condition by
        // field name.
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(paySubjectFilter.getProperty(), paySubjectFilter);
        fieldFilterMap.put(onHoldFilter.getProperty(), onHoldFilter);
        // 扩展点
        BankOfferFilterEvent filterEvent = new BankOfferFilterEvent(fieldFilterMap);
        this.beforeBankOfferFilter(filterEvent);
        fieldFilterMap = filterEvent.getFieldFilterMap();
        // If an extension sets the map to null, all replaceable conditions are dropped and only
        // the fixed conditions below apply.
        List<QFilter> filterList = (fieldFilterMap == null) ? new ArrayList<>(10) : new ArrayList<>(fieldFilterMap.values());

        // These fixed conditions cannot be changed by extensions. Rows must be among the
        // selection, have no agency payment generated, have an offer status in the allowed set,
        // not be abandoned, and have no account modification bill.
        QFilter f1 = new QFilter("id", QCP.in, ids);
        QFilter f2 = new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode());
        QFilter f3 = new QFilter("bankofferstatus", QCP.in, BankOfferEnum.getBankOfferArray());
        QFilter f4 = new QFilter("abandonedstatus", QCP.equals, Boolean.FALSE);
        QFilter f5 = new QFilter("acctmodifybill", QCP.equals, 0L);
        f1.and(f2);
        f1.and(f3);
        f1.and(f4);
        f1.and(f5);
        // Bank card rule: the row passes if no bank card is required, or if one is required and a
        // personal bank card is actually linked.
        QFilter f61 = new QFilter("ismustbankcard", QCP.equals, Boolean.TRUE);
        f61.and(new QFilter("perbankcard.id", QCP.not_equals, 0L));
        QFilter f6 = new QFilter("ismustbankcard", QCP.equals, Boolean.FALSE);
        f6.or(f61);
        f1.and(f6);
        filterList.add(f1);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");

        // Only the id column is queried; the caller uses the size as the eligible count and the
        // ids for the page cache.
        return helper.queryOriginalCollection("id", filterList.toArray(new QFilter[0]));
    }

    /**
     * 银行报盘过滤事件
     */
    private void beforeBankOfferFilter(BankOfferFilterEvent event){
        // The event is passed to the extension plug-in through the HR plug-in proxy under the
        // beforeBankOfferFilter extension point key. The caller then reads back whatever filter
        // map the event holds.
        IBankOfferExtPlugin extPlugin = new BankOfferExtPlugin();
        HRPluginProxy<IBankOfferExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extPlugin, IBankOfferExtPlugin.class, "kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin#beforeBankOfferFilter", null);
        hrPluginProxy.callReplaceIfPresent ((proxy)->{
            proxy.beforeBankOfferFilter(event);
            return null;
        });
    }

    private void openConfirmForm(int totalNum, int enableNum, BeforeDoOperationEventArgs args){
        // Zero eligible rows ends the flow with an error listing all seven conditions that a
        // detail must meet.
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "银行报盘失败。明细需要满足以下所有条件，才可生成银行报盘：①付款状态为待付款；②未对接出纳系统；③银行报盘状态为未引出/已失效；④银行卡信息完整；⑤未停缓发或停缓发已解薪；⑥未废弃；⑦未发起银行卡信息变更。",
                    "SWCPayDetailBankOfferList_0",
                    "swc-hsas-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        int unEnableNum = totalNum - enableNum;
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        // Some rows excluded: a second confirmation shows total, eligible and excluded counts, and
        // template selection waits for its callback.
        if (unEnableNum > 0) {
            this.openSecondConfirmForm(totalNum, enableNum, unEnableNum, operateKey);
            args.setCancel(true);
            return;
        }
        // All rows eligible: the template selection form matching the operation opens directly,
        // with no confirmation.
        if (BANK_OFFER.equals(operateKey)) {
            this.openBankOfferSelectForm();
        }
        if (BANK_OFFERMUL.equals(operateKey)) {
            this.openBankOfferSelectMulForm();
        }
        args.setCancel(true);
    }

    private void openSecondConfirmForm(int totalNum, int enableNum, int unEnableNum, String operateKey){
        Map<String, Integer> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("enableNum", enableNum);
        map.put("unEnableNum", unEnableNum);
        // The callback id records which operation started the flow, so closedCallBack opens the
        // matching selection form. Any key other than BANK_OFFER maps to the multi-request
        // callback.
        String callBackId = operateKey.equals(BANK_OFFER)
                ? CALLBACKID_BANKOFFERSECOND : CALLBACKID_BANKOFFERSECONDMUL;
        this.openForm(map, "hsas_bankoffersecconfim", callBackId);
    }

    private void openBankOfferSelectForm(){
        this.openForm(null, "hsas_bankofferselconfim", CALLBACKID_BANKOFFERSELECT);
    }

    private void openBankOfferSelectMulForm(){
        this.openForm(null, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    private void openInvalidResultForm(int totalNum, int enableNum, int unEnableNum){
        // The placeholders stay in the loaded text and are filled afterwards by MessageFormat with
        // total, succeeded and failed counts.
        String title = ResManager.loadKDString("共{0}条发放明细，{1}条报盘失效成功，{2}条失败",
                "SWCPayDetailBankOfferList_3",
                "swc-hsas-formplugin", new Object[] {});
        title = MessageFormat.format(title, totalNum, enableNum, unEnableNum);
        String failMsg = ResManager.loadKDString("只可对付款状态不为已付款、银行报盘状态为已引出、未废弃的明细操作报盘失效。",
                "SWCPayDetailBankOfferList_4",
                "swc-hsas-formplugin", new Object[] {});
        // The general operation result form shows the summary title and one shared failure
        // explanation rather than per-row reasons.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title, Collections.singletonList(failMsg));
        this.getView().showForm(parameters);
    }

    private void openForm(Map map, String formId, String callBackId ){
        FormShowParameter para = new FormShowParameter();
        para.setFormId(formId);
        // Every form opened here is modal, so its close event reaches closedCallBack with the
        // given callback id.
        para.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
        // Parameters go under the single key customMap, and only when the map is non-empty;
        // callers passing null send nothing.
        if (map != null && !map.isEmpty()) {
            para.setCustomParam("customMap", map);
        }
        // Every caller in this class passes a non-null callback id, so a close callback is always
        // attached here.
        if (callBackId != null) {
            para.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(para);
    }

    private void createBackgroundTask(ISWCAppCache appCache, String bankOfferTplName, Map<String, Object> map){
        // Task name is the localised export label with the joined template names inserted, for
        // example the label followed by "TplA,TplB" in brackets.
        String name = String.format(ResManager.loadKDString("引出报盘(%s)", "BankOfferExportProgressPlugin_0", "swc-hsas-formplugin"
                , new Object[0]), bankOfferTplName);
        String floatingTaskId = HRBackgroundTaskHelper.getInstance()
                .createBaskgroundTask("swc_hsas_paydetailbankoffer", name, true, this.getView().getPageId(), map);
        // The created task id is kept in the app cache keyed by recordId under platformTaskInfo,
        // linking the export run to its platform background task.
        appCache.put("platformTaskInfo", floatingTaskId);
    }

    /**
     * 打开报盘记录列表
     * @param formId 报盘记录列表的单据标识
     */
    private void openExportLogForm(String formId) {
        // The record list opens in a new main tab using the generic bos_list form, with the given
        // bill form id as its data entity.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId(formId);
        showParameter.setFormId("bos_list");
        this.getView().showForm(showParameter);
    }

}
