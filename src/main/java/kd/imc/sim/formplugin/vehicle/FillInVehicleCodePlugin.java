/*
 * Backs a small dialog for entering a vehicle frame number. When new data is created, it shows a
 * two-line hint in the label and pre-fills the code field from the caller's "vehicleidcode" custom
 * parameter. When the toolbar's "ok" item is clicked, it returns the field value to the parent
 * view and closes. The toolbar listener registered in registerListener is what routes those clicks
 * to itemClick.
 */
package kd.imc.sim.formplugin.vehicle;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 填写车架号码
 **/
public class FillInVehicleCodePlugin extends AbstractFormPlugin {
    private static final String VEHICLE_CODE = "vehiclecode";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label label = (Label) getControl("labelap");
        String tipStart = ResManager.loadKDString("请输入车架号码，可查询对应车辆类型、", "FillInVehicleCodePlugin_0",
                "imc-sim-formplugin", new Object[0]);
        String tipEnd = ResManager.loadKDString("合格证号、产地等信息并填充", "FillInVehicleCodePlugin_1",
                "imc-sim-formplugin", new Object[0]);
        // The two localized halves are joined with the platform line separator so the hint is
        // shown on two lines.
        String tip = tipStart + System.lineSeparator() + tipEnd;
        label.setText(tip);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object vehicleCode = params.get("vehicleidcode");
        getModel().setValue(VEHICLE_CODE, vehicleCode);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "ok":
                // The current field value is returned as is, even if it is empty; other toolbar
                // items fall to default and do nothing.
                getView().returnDataToParent(this.getModel().getValue(VEHICLE_CODE));
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
