// Stand-in for the platform's close callback: the opener's plug-in and the action id its
// closedCallBack gets when the shown form closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final AbstractFormPlugin plugIn;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugIn, String actionId) {
        this.plugIn = plugIn;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugIn() {
        return plugIn;
    }

    public String getActionId() {
        return actionId;
    }
}
