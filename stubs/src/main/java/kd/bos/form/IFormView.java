// Stand-in for the platform's form view (an interface there; here the view itself): one per shown
// form, with its show parameter, its plug-ins and controls from the metadata's "forms", its page
// cache and a record of what it did. open, click, closeChild and answerConfirm do the platform's part.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Metadata;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class IFormView {
    private final FormShowParameter formShowParameter;
    private final String entityName;
    protected final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final List<String> record = new ArrayList<>();
    private final List<FormShowParameter> openChildren = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private ConfirmCallBackListener confirm;
    /** The rows an operation runs on: the list's selection. */
    protected Object[] selectedIds = new Object[0];

    protected IFormView(FormShowParameter formShowParameter, String entityName) {
        this.formShowParameter = formShowParameter;
        this.entityName = entityName;
    }

    /** Opens a form (a list when the parameter is a list's): its plug-ins, registerListener, beforeBindData. */
    public static IFormView open(FormShowParameter parameter) {
        String formId = formId(parameter);
        JsonNode form = Metadata.root().path("forms").get(formId);
        IFormView view = parameter instanceof ListShowParameter ? new IListView(parameter, formId) : new IFormView(parameter, formId);
        form.path("controls").fields().forEachRemaining(control -> view.controls.put(control.getKey(),
                "Label".equals(control.getValue().asText()) ? new Label(control.getKey())
                        : "Html".equals(control.getValue().asText()) ? new Html(control.getKey()) : new Control(control.getKey())));
        for (JsonNode className : form.path("plugins")) {
            try {
                AbstractFormPlugin plugIn = (AbstractFormPlugin) Class.forName(className.asText()).getDeclaredConstructor().newInstance();
                plugIn.setView(view);
                view.plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className.asText(), e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugIns.forEach(plugIn -> plugIn.registerListener(event));
        view.plugIns.forEach(plugIn -> plugIn.beforeBindData(event));
        return view;
    }

    /** The form's id, a list's bill form id; a form that the metadata lacks cannot be shown. */
    private static String formId(FormShowParameter parameter) {
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (!Metadata.root().path("forms").has(formId)) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        return formId;
    }

    /** A click on a control: the plug-ins' click, when they listen to it. */
    public void click(String key) {
        if (clickKeys.contains(key)) {
            EventObject event = new EventObject(controls.get(key));
            plugIns.forEach(plugIn -> plugIn.click(event));
        }
    }

    /** Closes the form shown last with the data it returns: the opener's closedCallBack. */
    public void closeChild(Object data) {
        FormShowParameter child = openChildren.remove(openChildren.size() - 1);
        record.add("closed " + child.getFormId());
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugIn().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    /** Answers the open confirm: the plug-ins' confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        confirm = null;
        record.add("answered " + result);
        plugIns.forEach(plugIn -> plugIn.confirmCallBack(event));
    }

    /** What the view did since the last call. */
    public List<String> takeRecord() {
        List<String> done = new ArrayList<>(record);
        record.clear();
        return done;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public void setVisible(Boolean visible, String... keys) {
        record.add("visible " + visible + " " + Arrays.toString(keys));
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    /** Shows a form from the metadata; a list whose bill form the user may not view shows nothing. */
    public void showForm(FormShowParameter parameter) {
        String formId = formId(parameter);
        if (parameter instanceof ListShowParameter && !SWCPermissionServiceHelper.hasViewPermission(null, formId)) {
            record.add("refused " + parameter);
            return;
        }
        openChildren.add(parameter);
        record.add("shown " + parameter);
    }

    public void showErrorNotification(String message) {
        record.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        record.add("success: " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        record.add("confirm " + options + " " + listener.getCallBackId() + ": " + message);
    }

    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation on the selected rows: beforeDoOperation; unless cancelled, the operation and
     * afterDoOperation. A key that the metadata declares no operation for does nothing on the rows.
     */
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, new ListSelectedRowCollection(selectedIds));
        plugIns.forEach(plugIn -> plugIn.beforeDoOperation(before));
        if (before.isCancel()) {
            record.add("cancelled " + operateKey);
            return;
        }
        boolean declared = Metadata.root().path("operations").path(entityName).has(operateKey);
        OperationResult result = declared ? OperationServiceHelper.executeOperate(operateKey, entityName, selectedIds, option)
                : new OperationResult();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugIns.forEach(plugIn -> plugIn.afterDoOperation(after));
        if ("refresh".equals(operateKey)) {
            record.add("list re-read");
        } else if (declared && result.isShowMessage()) {
            record.add(operateKey + ": " + result.getSuccessPkIds().size() + " of " + result.getBillCount() + " done "
                    + result.getAllErrorInfo());
        }
    }

    public void returnDataToParent(Object data) {
        record.add("returned to parent " + data);
    }

    public void close() {
        record.add("closed");
    }
}
