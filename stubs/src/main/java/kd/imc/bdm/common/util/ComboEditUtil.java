/*
 * An unset combo key gives an empty list.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

/** Replacement of the base-data module (kd.imc.bdm): allowed values of a combo field, from config type "combo" key "<entity>.<field>" (comma-separated). */
public class ComboEditUtil {
    public static List<String> getComboValues(String entity, String field) {
        return new ArrayList<>(ImcConfigUtil.getConfigStringArray("combo", entity + "." + field));
    }
}
