/*
 * Opens the "sim_edit_org" dialog with the current organization id passed as text and tags its
 * close callback with ACTION_ID, so the calling plugin recognises the returned organization by
 * that id.
 */
package kd.imc.sim.formplugin.editorg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 修改组织：打开组织选择弹窗，关闭时返回新组织 id（回调标识 editorg）
 */
public class EditOrgController {

    public static final String ACTION_ID = "editorg";

    /**
     * @param orgId   当前组织，弹窗中默认选中
     * @param caption 弹窗标题
     */
    public void openEditOrgView(AbstractFormPlugin plugin, long orgId, String caption) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("orgId", String.valueOf(orgId));
        ViewUtil.openDialog(plugin, caption, params, "sim_edit_org", ACTION_ID);
    }
}
