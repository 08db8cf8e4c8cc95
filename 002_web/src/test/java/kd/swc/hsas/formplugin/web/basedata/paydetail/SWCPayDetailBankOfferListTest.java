/*
 * Drives the hsas_paydetail list through its bank-offer actions: single and multi-template export,
 * offer invalidation with a reason, the template and log lists, and the offer-log hyperlink. Each
 * test reloads paydetail-test.json and opens a fresh list, so ids and rows start the same every
 * time. takeRecord returns and clears the view's log, so each assertion sees only the lines since
 * the previous call. Results are read back from DataStore rows and from the SWC_BANKOFFER_
 * progress cache, keyed by the page's recordId.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.DataStore;
import kd.swc.hsas.business.bankoffer.BankOfferExportService;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Details: 1, 2 (invalid, with its card) eligible; 3 no card, 4 paid, 5 exported, 6 abandoned, 7 on hold,
 *  8 agency bill, 9 cash integration; 4 and 5 are in offer record 60. */
class SWCPayDetailBankOfferListTest {
    /**
     * Template id 1; an export with it writes 1 into the new offer record's bankoffertpl.
     */
    private static final BankOfferSelectTplDTO TPL_A = new BankOfferSelectTplDTO(1L, "A");
    private IListView list;

    @BeforeEach
    void open() {
        DataStore.load(getClass().getResource("/paydetail-test.json").getPath());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_paydetail");
        list = (IListView) IFormView.open(parameter);
    }

    /** A child form's return data from key, value pairs. */
    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * One line per detail: status, offer log id and invalid reason. The tests read positions 0 to
     * 2 as details 1 to 3, and positions 3 to 5 as details 4 to 6.
     */
    private static List<String> statuses() {
        return DataStore.rows("hsas_paydetail").stream()
                .map(d -> d.getString("bankofferstatus") + " " + d.getLong("bankofferlog") + " " + d.getString("invalidreason"))
                .collect(Collectors.toList());
    }

    @Test
    void exportsTheEligibleDetailsAfterTheSecondConfirm() {
        // Of details 1, 2 and 3, only 3 lacks a card, so the confirm gets totalNum 3, enableNum 2
        // and unEnableNum 1. The operation itself is cancelled while the dialog decides.
        list.runOperation("donothing_bankoffer", 1L, 2L, 3L);
        assertEquals(Arrays.asList("shown hsas_bankoffersecconfim Modal callback callbackid_bankoffersecond "
                + "{customMap={totalNum=3, unEnableNum=1, enableNum=2}}", "cancelled donothing_bankoffer"), list.takeRecord());
        list.closeChild(data("isOk", true));
        assertEquals(Arrays.asList("closed hsas_bankoffersecconfim",
                "shown hsas_bankofferselconfim Modal callback callbackid_bankofferselect"), list.takeRecord());
        // Choosing template A closes the selection, creates an offer record and opens the progress
        // form with the page-cached recordId and the 2 eligible details.
        list.closeChild(data("isOk", true, "bankOfferData", Collections.singletonList(TPL_A)));
        String recordId = list.getPageCache().get("recordId");
        assertEquals(Arrays.asList("closed hsas_bankofferselconfim", "shown hsas_exportbankprogress Modal callback "
                + "callbackid_bankofferexport {customMap={recordId=" + recordId + ", totalNum=2}}"), list.takeRecord());
        DynamicObject record = DataStore.rows("hsas_bankofferrrec").get(1);
        long id = record.getLong("id");
        assertEquals("1 [1, 2]", record.getLong("bankoffertpl") + " " + record.getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getLong("paydetail")).collect(Collectors.toList()));
        // Details 1 and 2 now carry status 1 and the new record's id, and detail 3 stays at 0 0.
        // The progress cache reads total 2, exported 2, failed 0.
        assertEquals(Arrays.asList("1 " + id + " null", "1 " + id + " null", "0 0 null"), statuses().subList(0, 3));
        ISWCAppCache progress = SWCAppCache.get("SWC_BANKOFFER_" + recordId);
        assertEquals(Arrays.asList(2, 2, 0), Arrays.asList(progress.get("total", Integer.class),
                progress.get("exported", Integer.class), progress.get("failed", Integer.class)));
    }

    @Test
    void onlyEligibleDetailsGoOnAndASecondConfirmComesOnlyForAPartlyEligibleSelection() {
        // None of 3 to 9 is eligible, so the multi export errors and is cancelled without any
        // confirm.
        list.runOperation("donothing_bankoffermul", 3L, 4L, 5L, 6L, 7L, 8L, 9L);
        List<String> none = list.takeRecord();
        assertTrue(none.get(0).startsWith("error: 银行报盘失败。"), none.get(0));
        assertEquals("cancelled donothing_bankoffermul", none.get(1));
        // Details 1 and 9 are only partly eligible, so the second confirm appears, and isOk false
        // ends the flow there. Details 1 and 2 are both eligible, so they skip that confirm and go
        // straight to the multi-template selection.
        list.runOperation("donothing_bankoffermul", 1L, 9L);
        assertTrue(list.takeRecord().get(0).contains("callback callbackid_bankoffersecondMul"));
        list.closeChild(data("isOk", false));
        assertEquals(Collections.singletonList("closed hsas_bankoffersecconfim"), list.takeRecord());
        list.runOperation("donothing_bankoffermul", 1L, 2L);
        assertEquals("shown hsas_bankoffermulconfim Modal callback callbackid_bankofferselect", list.takeRecord().get(0));
        list.closeChild(data("isOk", true, "bankOfferData", Arrays.asList(TPL_A, new BankOfferSelectTplDTO(2L, "B"))));
        // Two templates in one selection add two offer records beside the one already in the data
        // file, giving 3 rows.
        assertEquals(3, DataStore.rows("hsas_bankofferrrec").size());
    }

    @Test
    void exportCountsDetailsNoLongerEligibleAsFailed() {
        // Details 4 and 5 are already paid or exported when the check runs, so of total 3 only 1
        // is exported and 2 count as failed. The new record holds one entry.
        new BankOfferExportService().checkPayDetailByBankOfferTpl(Arrays.asList(1L, 4L, 5L), Collections.singletonList(TPL_A), "t");
        ISWCAppCache progress = SWCAppCache.get("SWC_BANKOFFER_t");
        assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(progress.get("total", Integer.class),
                progress.get("exported", Integer.class), progress.get("failed", Integer.class)));
        assertEquals(1, DataStore.rows("hsas_bankofferrrec").get(1).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void invalidatesTheExportedDetailsWithTheReasonAndReportsTheRefused() {
        // Only detail 5 is exported, so 4 and 6 are refused. The summary reads 1 success and 2
        // failures out of 3, and the list re-reads afterwards. Detail 5 ends with status 2, log 0
        // and the reason.
        list.runOperation("donothing_bankoffer_invalid", 4L, 5L, 6L);
        assertTrue(list.takeRecord().get(0).startsWith("confirm OKCancel callbackid_bankofferinvalidsecond: "));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("answered Yes", "shown hsas_bankofferinvareason Modal callback "
                + "callbackid_bankofferinvalidreason"), list.takeRecord());
        list.closeChild(data("isOk", true, "reason", "card closed"));
        List<String> done = list.takeRecord();
        assertTrue(done.get(1).startsWith("shown bos_operationresult Modal {title=共3条发放明细，1条报盘失效成功，2条失败"), done.get(1));
        assertEquals("list re-read", done.get(2));
        assertEquals(Arrays.asList("1 0 null", "2 0 card closed", "1 0 null"), statuses().subList(3, 6));
    }

    @Test
    void invalidationNeedsAnExportedDetailAndAYes() {
        list.runOperation("donothing_bankoffer_invalid", 1L, 4L);
        assertTrue(list.takeRecord().get(0).startsWith("error: 报盘失效失败"));
        list.runOperation("donothing_bankoffer_invalid", 5L);
        list.answerConfirm(MessageBoxResult.Cancel);
        // Indexes count from the last takeRecord across several steps: Cancel lands at index 2
        // after the first run on 5, and the success message at index 5 after the second.
        assertEquals("answered Cancel", list.takeRecord().get(2));
        list.runOperation("donothing_bankoffer_invalid", 5L);
        list.answerConfirm(MessageBoxResult.Yes);
        list.closeChild(data("isOk", true, "reason", "r"));
        assertEquals("success: 报盘失效成功。", list.takeRecord().get(5));
    }

    @Test
    void opensTemplatesAndLogInNewTabsAndCancelsWithoutViewPermission() {
        list.runOperation("donothing_opentpl");
        list.runOperation("donothing_openlog");
        assertEquals(Arrays.asList("shown list hsas_bankoffertpl bos_list MainNewTabPage",
                "shown list hsas_bankreportlog bos_list MainNewTabPage"), list.takeRecord());
        // User 2 lacks view permission in the data, so both opens are cancelled.
        RequestContext.get().setCurrUserId(2L);
        list.runOperation("donothing_opentpl");
        list.runOperation("donothing_openlog");
        assertEquals(Arrays.asList("cancelled donothing_opentpl", "cancelled donothing_openlog"), list.takeRecord());
    }

    @Test
    void opensTheOfferLogsOfTheClickedDetail() {
        // Detail 5 opens the log list filtered to its offer record 60. Detail 1 has no log, so it
        // shows the no-longer-exists error. As user 2, the click records nothing.
        list.clickHyperLink("bankofferlog_number", 5L);
        list.clickHyperLink("bankofferlog_number", 1L);
        assertEquals(Arrays.asList("shown list hsas_bankreportlog bos_list MainNewTabPage {defaultLogNumbers=[60]}",
                "error: 数据已不存在，可能被其他人删除了。"), list.takeRecord());
        RequestContext.get().setCurrUserId(2L);
        list.clickHyperLink("bankofferlog_number", 5L);
        assertTrue(list.takeRecord().isEmpty());
    }
}
