package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Replacement of the base-data module (kd.imc.bdm): hides a page's close buttons when the page was not opened from another page (nothing to return to). */
public class HiddenButtonHelper {
    public static void hideClose(AbstractFormPlugin plugin, String... keys) {
        if (plugin.getView().getParentView() == null) plugin.getView().setVisible(Boolean.FALSE, keys);
    }
}
