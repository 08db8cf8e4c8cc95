/*
 * Checks the hsas_agencycreateresult dialog by opening it through IFormView.open with the counts
 * passed as custom parameters. Each test then reads the summary label, the failure-detail Html
 * control and whether flexpanelap3 is visible.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;

class AgencyCreateResultPluginTest {

    /**
     * Arguments alternate between a parameter name, cast to String, and its value, so the list
     * must hold an even number of entries.
     */
    private static IFormView open(Object... counts) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_agencycreateresult");
        for (int i = 0; i < counts.length; i += 2) {
            parameter.setCustomParam((String) counts[i], counts[i + 1]);
        }
        return IFormView.open(parameter);
    }

    @Test
    void showsTheCountsAndTheFailureDetailAndReturnsShowBillOnOk() {
        IFormView view = open("totalCount", 5, "successCount", 3, "failCount", 2, "billCount", 1, "notUnPayNum", 1,
                "stopPayNum", 1);
        assertEquals("共选择5条发放明细，3条符合条件，成功生成1张代发单。2条失败。", ((Label) view.getControl("msg")).getText());
        assertEquals("1条付款状态不为待付款。<br/>1条停缓发状态为停缓发/终止发放。", ((Html) view.getControl("fcontent")).getConent());
        assertTrue(view.isVisible("flexpanelap3"));
        // Draining the record here leaves only what the OK click causes in the next takeRecord:
        // the showBill return data, then the close.
        view.takeRecord();
        view.click("btnyes");
        assertEquals(Arrays.asList("returned to parent {showBill=true}", "closed"), view.takeRecord());
    }

    @Test
    void withoutFailuresOnlyTheSummaryShows() {
        IFormView view = open("totalCount", 2, "successCount", 2, "failCount", 0, "billCount", 1);
        assertEquals("共选择2条发放明细，2条符合条件，成功生成1张代发单。", ((Label) view.getControl("msg")).getText());
        // With failCount 0 the detail text stays unset and the panel stays hidden, even though
        // billCount is 1.
        assertNull(((Html) view.getControl("fcontent")).getConent());
        assertFalse(view.isVisible("flexpanelap3"));
    }
}
