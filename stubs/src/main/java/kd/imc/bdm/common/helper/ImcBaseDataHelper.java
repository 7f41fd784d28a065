package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Replacement of the base-data module (kd.imc.bdm): which base data records an org may use: those it created
 * (createorg) and those shared with every org (ctrlstrategy "5"); red confirm bills / red info of the org (org).
 */
public class ImcBaseDataHelper {
    private static QFilter baseData(Object org) {
        return new QFilter("createorg", "=", DynamicObjectUtil.getDynamicObjectLongValue(org)).or(new QFilter("ctrlstrategy", "=", "5"));
    }

    public static QFilter getInvTitleFilter(Object orgId) { return baseData(orgId); }

    public static QFilter getInvTitleFilter(long orgId) { return baseData(orgId); }

    public static QFilter getExtraInfoFilter(Object orgId) { return baseData(orgId); }

    public static QFilter getOperatorFilter(Long orgId) { return baseData(orgId); }

    public static QFilter getGoodsInfoFilter(long orgId) { return baseData(orgId); }

    public static QFilter getMergeRuleFilter(long orgId) { return baseData(orgId); }

    public static QFilter getBillMatchSettingFilter(Object orgId) { return baseData(orgId); }

    public static QFilter getAutoTaskFilter(Long orgId) { return baseData(orgId); }

    public static QFilter getRedConfirmFilter(long orgId) { return new QFilter("org", "=", orgId); }

    public static QFilter getRedConfirmFilter(Long orgId) { return new QFilter("org", "=", orgId == null ? 0L : orgId); }
}
