// Stand-in for the host platform's close callback of a child form.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** A callback to a plug-in named by class: the parent view's plug-ins hear it (plug-in null). */
    public CloseCallBack(String className, String actionId) {
        this((IFormPlugin) null, actionId);
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
