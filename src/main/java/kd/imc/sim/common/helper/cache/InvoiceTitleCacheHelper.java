/*
 * Looks up a buyer title the organization may use by exact name and returns one record or null.
 */
package kd.imc.sim.common.helper.cache;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 购方抬头（bdm_invice_title_strate）查询
 */
public class InvoiceTitleCacheHelper {

    private static final String FIELDS = "id,name,taxno,addr,openingbank,mobilephone,email";

    private InvoiceTitleCacheHelper() {
    }

    /** 组织可用的、名称为 buyerName 的购方抬头；没有时为 null */
    public static DynamicObject getInvoiceTitleByBuyerName(long orgId, String buyerName) {
        // A blank name returns null without querying.
        if (StringUtils.isBlank(buyerName)) {
            return null;
        }
        DynamicObject[] titles = BusinessDataServiceHelper.load("bdm_invice_title_strate", FIELDS,
                ImcBaseDataHelper.getInvTitleFilter(orgId).and("name", "=", buyerName.trim()).toArray());
        // When several titles share the name, the first loaded one is returned.
        return titles.length == 0 ? null : titles[0];
    }
}
