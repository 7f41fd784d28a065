/*
 * Dialog for picking a red-flush reason. Confirm returns the chosen reason to the parent view and
 * closes; cancel only closes.
 */
package kd.imc.sim.formplugin.invoicecountract;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RedInfoChoosePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "confirm":
                Object redReason = getModel().getValue("redreason");
                // While the reason is blank, confirm throws a business exception, so nothing is
                // returned and the dialog stays open.
                if (StringUtils.isBlank(redReason)) {
                    throw new KDBizException(ResManager.loadKDString("请选择“冲红原因”。", "RedInfoChoosePlugin_0",
                            "imc-sim-formplugin"));
                }
                // The raw field value is handed back before the view closes.
                this.getView().returnDataToParent(redReason);
                this.getView().close();
                break;

            case "cancel":
                this.getView().close();
                break;

            default:
                break;
        }
    }

}
