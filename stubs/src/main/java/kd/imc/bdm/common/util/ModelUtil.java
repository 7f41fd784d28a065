package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Replacement of the base-data module (kd.imc.bdm): fills a page's model from a record. */
public class ModelUtil {
    /** Header values of the record onto the page (id only when withId; entries left out). */
    private static void header(DynamicObject src, IDataModel model, boolean withId) {
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection || ("id".equals(p.getName()) && !withId)) continue;
            model.setValue(p.getName(), v);
        }
    }

    public static void setModelValueFromDynamicObject(DynamicObject src, AbstractFormPlugin plugin) { header(src, plugin.getView().getModel(), false); }

    public static void setModelAndEntryValueFromDynamicObject(DynamicObject src, AbstractFormPlugin plugin) { setModelAndEntryValueFromDynamicObject(src, plugin, false); }

    /** Header and entry rows of the record onto the page; ids are copied when withId. */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject src, AbstractFormPlugin plugin, boolean withId) {
        IDataModel model = plugin.getView().getModel();
        header(src, model, withId);
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            Object v = src.get(p.getName());
            if (!(v instanceof DynamicObjectCollection)) continue;
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            model.deleteEntryData(p.getName());
            if (rows.isEmpty()) continue;
            model.batchCreateNewEntryRow(p.getName(), rows.size());
            for (int i = 0; i < rows.size(); i++) {
                for (IDataEntityProperty rp : rows.get(i).getDataEntityType().getProperties()) {
                    if ("id".equals(rp.getName()) && !withId) continue;
                    Object rv = rows.get(i).get(rp.getName());
                    if (!(rv instanceof DynamicObjectCollection)) model.setValue(rp.getName(), rv, i);
                }
            }
        }
    }
}
