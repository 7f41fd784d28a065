package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/** Replacement of the base-data module (kd.imc.bdm): suggestions of buyer titles (bdm_invice_title_strate) for a typed name, shown in the page's custom control. */
public class QueryTitleHelper {
    private static final int TOP = 10;

    public static void queryBuyerTitle(String name, String controlKey, AbstractFormPlugin plugin) {
        QFilter f = ImcBaseDataHelper.getInvTitleFilter(RequestContext.get().getOrgId()).and("name", "like", "%" + (name == null ? "" : name.trim()) + "%");
        DynamicObjectCollection titles = QueryServiceHelper.query("bdm_invice_title_strate", "id,name,taxno,address,bank", f.toArray(), "name", TOP);
        Map<String, Object> data = new HashMap<>();
        data.put("type", "buyertitle");
        data.put("data", titles);
        ViewUtil.bindDataToHtml(plugin, data, controlKey);
    }
}
