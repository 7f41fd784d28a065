package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/** Replacement of the base-data module (kd.imc.bdm): materials (bd_material: number, name, materialtype, createorg) looked up for an import, kept per thread until clear(). */
public class MaterialInfoUtil {
    private static final ThreadLocal<MaterialInfoUtil> CURRENT = new ThreadLocal<>();
    private final Map<String, DynamicObject> byNumber = new HashMap<>();
    private final Map<String, List<DynamicObject>> byName = new HashMap<>();

    /** Loads the org's materials with the names or numbers (and types, when given) for this thread. */
    public static MaterialInfoUtil getInstance(long orgId, Set<String> names, Set<String> numbers, Set<String> types, boolean refresh) {
        MaterialInfoUtil u = CURRENT.get();
        if (u != null && !refresh) return u;
        u = new MaterialInfoUtil();
        QFilter f = new QFilter("name", "in", names).or(new QFilter("number", "in", numbers));
        if (types != null && !types.isEmpty()) f = f.and("materialtype", "in", types);
        for (DynamicObject m : BusinessDataServiceHelper.load("bd_material", "id,number,name,materialtype,baseunit", f.and(ImcBaseDataHelper.getGoodsInfoFilter(orgId)).toArray())) {
            u.byNumber.put(m.getString("number"), m);
            u.byName.computeIfAbsent(m.getString("name"), k -> new ArrayList<>()).add(m);
        }
        CURRENT.set(u);
        return u;
    }

    public static void clear() { CURRENT.remove(); }

    /** The material's sales units (bd_multimeasureunit rows of the material, of the unit type when given). */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, String unitType) {
        QFilter f = new QFilter("materialid", "=", materialId);
        if (unitType != null) f = f.and("converttype", "=", unitType);
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid,numerator,denominator,converttype", f.toArray());
    }
}
