// Stand-in for the platform's form helper: the show parameter of the operation result form, with the
// title and the messages as custom parameters.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {
    /** formId: the result form to show, null for the platform's own. */
    public static FormShowParameter getOperationResultParameter(String formId, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId == null ? "bos_operationresult" : formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
