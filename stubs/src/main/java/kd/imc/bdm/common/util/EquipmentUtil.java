/*
 * Devices are the enabled bdm_tax_equipment rows of the org. The picker helpers fill a combo
 * labelled "number | name" with the numbers as values, then select the given device, else the one
 * marked default, else the first listed.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Replacement of the base-data module (kd.imc.bdm): tax devices of an org (bdm_tax_equipment) and their pickers on a page. */
public class EquipmentUtil {
    private static final String ENTITY = "bdm_tax_equipment";
    private static final String FIELDS = "equipmentno,equipmentname,equipmenttype,taxno,org,enable,isdefault,terminals";

    public static DynamicObject[] getEquipmentByOrgId(long orgId) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter("org", "=", orgId).and("enable", "=", "1").toArray());
    }

    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) { return getEquipmentByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(org)); }

    public static DynamicObject getEquipmentDynamicObject(long orgId, Object jqbh) {
        for (DynamicObject d : getEquipmentByOrgId(orgId)) {
            if (jqbh != null && jqbh.toString().equals(d.getString("equipmentno"))) return d;
        }
        return null;
    }

    /** The device with the number (of the seller tax number when given). */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        if (StringUtils.isBlank(devNo)) return null;
        QFilter f = new QFilter("equipmentno", "=", devNo);
        if (StringUtils.isNotBlank(taxNo)) f = f.and("taxno", "=", taxNo);
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, f.toArray());
    }

    /** The device, if the terminal is one of its terminals (or it lists none). */
    public static DynamicObject getCommonEquipment(String devNo, String taxNo, String terminalNo) {
        DynamicObject d = getEquipmentDynamicObjectByDevNo(devNo, taxNo);
        if (d == null) return null;
        List<String> terminals = getTerminalNos(d);
        // A device with no terminals accepts any terminal number, including null.
        return terminals.isEmpty() || terminals.contains(terminalNo) ? d : null;
    }

    public static List<String> getTerminalNos(DynamicObject device) {
        List<String> list = new ArrayList<>();
        for (DynamicObject t : device.getDynamicObjectCollection("terminals")) list.add(t.getString("terminalno"));
        return list;
    }

    public static String getDefaultDevNoByOrg(long orgId) {
        String first = null;
        for (DynamicObject d : getEquipmentByOrgId(orgId)) {
            if (d.getBoolean("isdefault")) return d.getString("equipmentno");
            if (first == null) first = d.getString("equipmentno");
        }
        return first;
    }

    private static void fill(AbstractFormPlugin plugin, String key, long orgId) {
        Map<String, String> items = new LinkedHashMap<>();
        for (DynamicObject d : getEquipmentByOrgId(orgId)) {
            String no = d.getString("equipmentno");
            items.put(StringUtils.isBlank(d.getString("equipmentname")) ? no : no + " | " + d.getString("equipmentname"), no);
        }
        ViewUtil.setDropDownViewData(plugin, key, items);
    }

    /** Lists the org's devices in the combo and selects the given device, or the default one. */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String key, long orgId, String selected) {
        fill(plugin, key, orgId);
        plugin.getView().getModel().setValue(key, StringUtils.isNotBlank(selected) ? selected : getDefaultDevNoByOrg(orgId));
    }

    /** Lists the org's devices in the combo; selects only the given device. */
    public static void bindDevNoByOrgNotDefault(AbstractFormPlugin plugin, long orgId, String key, String selected) {
        fill(plugin, key, orgId);
        if (StringUtils.isNotBlank(selected)) plugin.getView().getModel().setValue(key, selected);
    }

    public static void bindDefaultDev(AbstractFormPlugin plugin, String key, long orgId, String defaultDevNo) { bindDevNoByOrg(plugin, key, orgId, defaultDevNo); }

    /** Binds the device combo (default device selected) and the terminals of that device. */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String devKey, String terminalKey, boolean selectDefault) {
        if (selectDefault) bindDevNoByOrg(plugin, devKey, orgId, null);
        else bindDevNoByOrgNotDefault(plugin, orgId, devKey, null);
        Object dev = plugin.getView().getModel().getValue(devKey);
        showTerminalNo(plugin, dev == null ? null : dev.toString(), taxNo, terminalKey, selectDefault);
    }

    /** Shows the terminal combo for a device that has terminals (server devices), filled with them. */
    public static void showTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo, String terminalKey, boolean selectFirst) {
        DynamicObject d = getEquipmentDynamicObjectByDevNo(devNo, taxNo);
        List<String> terminals = d == null ? new ArrayList<>() : getTerminalNos(d);
        Map<String, String> items = new LinkedHashMap<>();
        for (String t : terminals) items.put(t, t);
        ViewUtil.setDropDownViewData(plugin, terminalKey, items);
        plugin.getView().setVisible(!terminals.isEmpty(), terminalKey);
        // The terminal combo is hidden and cleared when the device has no terminals; with
        // selectFirst it takes the first terminal.
        plugin.getView().getModel().setValue(terminalKey, selectFirst && !terminals.isEmpty() ? terminals.get(0) : null);
    }
}
