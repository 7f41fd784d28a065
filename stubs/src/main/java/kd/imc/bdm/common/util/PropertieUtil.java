package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** Replacement of the base-data module (kd.imc.bdm): the property names of an entity, as declared so far on its records (entries as entry.field when asked). */
public class PropertieUtil {
    public static List<String> addFieldKey(String entity) { return addFieldKey(entity, false); }

    public static List<String> addFieldKey(String entity, boolean withEntries) { return new ArrayList<>(names(entity, withEntries)); }

    public static String getAllPropertiesSplitByComma(String entity) { return getAllPropertiesSplitByComma(entity, false); }

    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) { return String.join(",", names(entity, withEntries)); }

    /** As above, leaving out the given names. */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries, String[] exclude) {
        Set<String> names = names(entity, withEntries);
        names.removeAll(java.util.Arrays.asList(exclude == null ? new String[0] : exclude));
        return String.join(",", names);
    }

    private static Set<String> names(String entity, boolean withEntries) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (IDataEntityProperty p : DynamicObjectType.of(entity).getProperties()) {
            names.add(p.getName());
            if (withEntries && p instanceof EntryProp) {
                for (IDataEntityProperty rp : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) names.add(p.getName() + "." + rp.getName());
            }
        }
        return names;
    }
}
