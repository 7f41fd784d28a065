package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Replacement of the base-data module (kd.imc.bdm): currencies: a bill in a foreign currency (its fromcurr is not CNY) is converted from it. */
public class CurrencyHelper {
    public static boolean isFrom(Object currency) {
        if (!(currency instanceof DynamicObject)) return false;
        String number = ((DynamicObject) currency).getString("number");
        return number != null && !number.isEmpty() && !"CNY".equalsIgnoreCase(number);
    }
}
