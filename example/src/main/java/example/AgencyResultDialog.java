/*
 * Takes each object under dialogs in the file given as the first argument and opens
 * hsas_agencycreateresult with that object's fields as custom parameters. For each one it prints
 * the summary, the detail and whether flexpanelap3 shows, then clicks btnyes and prints what the
 * click recorded. It uses Starts.read, so no data file is loaded into DataStore.
 */
package example;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;

/**
 * Opens the agency result dialog with each set of counts, shows what it displays, clicks OK.
 */
public final class AgencyResultDialog {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        for (JsonNode counts : Starts.read(args[0]).path("dialogs")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_agencycreateresult");
            parameter.getCustomParams().putAll(Starts.JSON.convertValue(counts, Map.class));
            IFormView view = IFormView.open(parameter);
            System.out.println("opened with " + counts);
            System.out.println("summary: " + ((Label) view.getControl("msg")).getText());
            System.out.println("detail: " + ((Html) view.getControl("fcontent")).getConent());
            System.out.println("detail panel shown: " + view.isVisible("flexpanelap3"));
            view.takeRecord();
            view.click("btnyes");
            System.out.println("OK clicked: " + view.takeRecord());
        }
    }
}
