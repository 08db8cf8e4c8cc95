// Stand-in for the platform's list view: a view over an entity's rows, with the selection that
// operations run on and the focused row. runOperation and clickHyperLink do the platform's part.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class IListView extends IFormView {
    private Object focusRowPkId;

    public IListView(FormShowParameter parameter, String entityName) {
        super(parameter, entityName);
    }

    /** Selects the rows and runs the operation on them. */
    public void runOperation(String operateKey, Object... ids) {
        selectedIds = ids;
        invokeOperation(operateKey);
    }

    /** A click on a row's hyperlink column: the plug-ins' billListHyperLinkClick. */
    public void clickHyperLink(String fieldName, Object pkId) {
        focusRowPkId = pkId;
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new HyperLinkClickEvent(fieldName));
        plugIns.forEach(plugIn -> ((AbstractListPlugin) plugIn).billListHyperLinkClick(args));
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }
}
