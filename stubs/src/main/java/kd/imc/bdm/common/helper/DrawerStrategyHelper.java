package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * Replacement of the base-data module (kd.imc.bdm): who is named drawer, payee and reviewer of an invoice, by the org's
 * strategy (bdm_drawer_strategy: org, drawerstrategy/drawername, payeestrategy/payeename, reviewerstrategy/reviewername):
 * strategy "1" the fixed name, "2" the value kept on the tax device, "3" the current user; a value already on the
 * invoice is kept.
 */
public class DrawerStrategyHelper {
    public static DrawerStrategyDTO getDrawerStrategyFromCache(Long orgId) {
        DrawerStrategyDTO dto = new DrawerStrategyDTO();
        DynamicObject s = QueryServiceHelper.queryOne("bdm_drawer_strategy",
                "drawerstrategy,drawername,payeestrategy,payeename,reviewerstrategy,reviewername", new QFilter("org", "=", orgId == null ? 0L : orgId).toArray());
        if (s != null) {
            dto.setDrawerStrategy(s.getString("drawerstrategy"));
            dto.setDrawerName(s.getString("drawername"));
            dto.setPayeeStrategy(s.getString("payeestrategy"));
            dto.setPayeeName(s.getString("payeename"));
            dto.setReviewerStrategy(s.getString("reviewerstrategy"));
            dto.setReviewerName(s.getString("reviewername"));
        } else {
            // no strategy set for the org: the value on the bill first ("1")
            dto.setDrawerStrategy("1");
            dto.setPayeeStrategy("1");
            dto.setReviewerStrategy("1");
        }
        return dto;
    }

    private static String pick(String given, String strategy, String name, DynamicObject device, String deviceField) {
        if (StringUtils.isNotBlank(given)) return given;
        if ("2".equals(strategy)) return device == null ? "" : StringUtils.defaultString(device.getString(deviceField));
        if ("3".equals(strategy)) return StringUtils.defaultString(RequestContext.get().getUserName());
        return StringUtils.defaultString(name);
    }

    public static DrawerInfo getDrawerInfoNonOriginalBill(String drawer, String payee, String reviewer, long orgId, String devNo) {
        DrawerStrategyDTO s = getDrawerStrategyFromCache(orgId);
        DynamicObject device = StringUtils.isBlank(devNo) ? null : EquipmentUtil.getEquipmentDynamicObject(orgId, devNo);
        DrawerInfo info = new DrawerInfo();
        info.setDrawer(pick(drawer, s.getDrawerStrategy(), s.getDrawerName(), device, "drawer"));
        info.setPayee(pick(payee, s.getPayeeStrategy(), s.getPayeeName(), device, "payee"));
        info.setReviewer(pick(reviewer, s.getReviewerStrategy(), s.getReviewerName(), device, "reviewer"));
        return info;
    }

    public static DrawerInfo getOriginalBillDrawerStrategy(String jqbh, DynamicObject bill) {
        return getDrawerInfoNonOriginalBill(bill.getString("drawer"), bill.getString("payee"), bill.getString("reviewer"),
                DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), jqbh);
    }

    /** Drawer of a red invoice issued on the tax platform for the seller org. */
    public static DrawerInfo getLeQiRedDrawerInfo(Object sellerOrg) {
        return getDrawerInfoNonOriginalBill(null, null, null, DynamicObjectUtil.getDynamicObjectLongValue(sellerOrg), null);
    }
}
