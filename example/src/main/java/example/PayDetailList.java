/*
 * Replays the steps listed under steps on one open hsas_paydetail list, after Starts.load has
 * filled DataStore. Each step is handled by the first key it has, in the order user, operation,
 * close, confirm, hyperlink. A step with none of these keys only prints itself and an empty
 * record. After all steps it prints the pay details, the offer records, the background tasks, and
 * the progress counters of the export whose recordId the page cache holds.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Opens the hsas_paydetail list and plays the user's steps (run an operation on rows,
 * close the open child form with return data, answer a confirm, click a hyperlink, sign in as
 * another user), printing what the view did after each.
 */
public final class PayDetailList {
    public static void main(String[] args) throws Exception {
        JsonNode params = Starts.load(args[0]);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_paydetail");
        IListView view = (IListView) IFormView.open(parameter);
        for (JsonNode step : params.path("steps")) {
            System.out.println("> " + step);
            if (step.has("user")) {
                RequestContext.get().setCurrUserId(step.get("user").asLong());
            } else if (step.has("operation")) {
                List<Long> ids = new ArrayList<>();
                step.path("rows").forEach(id -> ids.add(id.asLong()));
                view.runOperation(step.get("operation").asText(), ids.toArray());
            } else if (step.has("close")) {
                view.closeChild(returnData(step.get("close")));
            } else if (step.has("confirm")) {
                view.answerConfirm(MessageBoxResult.valueOf(step.get("confirm").asText()));
            } else if (step.has("hyperlink")) {
                view.clickHyperLink(step.get("hyperlink").asText(), step.get("row").asLong());
            }
            // takeRecord drains the view's log, so each step prints only the lines it caused.
            view.takeRecord().forEach(line -> System.out.println("    " + line));
        }
        System.out.println("pay details:");
        DataStore.rows("hsas_paydetail").forEach(System.out::println);
        System.out.println("offer records:");
        DataStore.rows("hsas_bankofferrrec").forEach(System.out::println);
        System.out.println("background tasks: " + HRBackgroundTaskHelper.getInstance().getTasks().values());
        // If no export ran, the page cache has no recordId, and the concatenation makes the key
        // end in null.
        ISWCAppCache progress = SWCAppCache.get("SWC_BANKOFFER_" + view.getPageCache().get("recordId"));
        System.out.println("last export progress: total " + progress.get("total", Integer.class) + ", exported "
                + progress.get("exported", Integer.class) + ", failed " + progress.get("failed", Integer.class));
    }

    /** The child form's return data; the select forms return their templates as DTOs. */
    @SuppressWarnings("unchecked")
    private static Object returnData(JsonNode data) {
        // A JSON null closes the child form with no return data.
        if (data.isNull()) {
            return null;
        }
        Map<String, Object> map = Starts.JSON.convertValue(data, Map.class);
        // Templates are rebuilt as BankOfferSelectTplDTO from id and name, because convertValue
        // alone leaves them as plain maps while the selection callback works with DTOs.
        if (data.has("bankOfferData")) {
            List<BankOfferSelectTplDTO> templates = new ArrayList<>();
            data.get("bankOfferData").forEach(tpl -> templates.add(new BankOfferSelectTplDTO(tpl.get("id").asLong(), tpl.get("name").asText())));
            map.put("bankOfferData", templates);
        }
        return map;
    }
}
