/*
 * Builds a small map from the seller name, seller tax number and buyer name currently on the form,
 * plus the caller's event key. It hands that map to ViewUtil.bindDataToHtml for the custom title
 * control.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面自定义控件（抬头展示）
 */
public class CreateInvoiceCustomViewControl {

    private CreateInvoiceCustomViewControl() {
    }

    /**
     * 把页面上的购销方名称刷新到自定义抬头控件
     *
     * @param controlKey 自定义控件标识
     * @param eventKey   控件事件，空表示只展示
     */
    public static void updateTitleToCustomView(AbstractFormPlugin plugin, String controlKey, String eventKey) {
        // The map is rebuilt on every call, so the control always receives the model's current
        // values, with null for any empty field.
        Map<String, Object> data = new HashMap<>(8);
        data.put("salername", plugin.getView().getModel().getValue("salername"));
        data.put("salertaxno", plugin.getView().getModel().getValue("salertaxno"));
        data.put("buyername", plugin.getView().getModel().getValue("buyername"));
        data.put("eventkey", eventKey);
        ViewUtil.bindDataToHtml(plugin, data, controlKey);
    }
}
