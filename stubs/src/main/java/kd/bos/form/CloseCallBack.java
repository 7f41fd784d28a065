package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Stand-in of the host platform (kd.bos): who is told when a shown form closes: a plug-in and the action id it gets back. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
