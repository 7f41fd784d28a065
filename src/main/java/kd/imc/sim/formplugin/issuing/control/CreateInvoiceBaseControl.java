/*
 * Shared lookups for the invoice-issuing page: the organization to issue under, a per-user cache
 * key for the last chosen invoice type, and the original-invoice fields that are hidden unless the
 * page is issuing a red invoice.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票页面公共取值
 */
public class CreateInvoiceBaseControl {

    /** 单张开票记录上次开票所选发票类型的缓存键前缀 */
    public static final String SINGLE_ISSUE_INVOICE_TYPE = "sim_single_issue_invoicetype_";

    /** 红票才显示的原蓝票信息字段 */
    static final String[] ORIGINAL_FIELDS = {"originalinvoicecode", "originalinvoiceno", "originalissuetime", "originalinvoicetype"};

    private CreateInvoiceBaseControl() {
    }

    /** 页面开票组织，未选择时取当前组织 */
    public static Long getOrgIdByView(AbstractFormPlugin plugin) {
        Object org = plugin.getView().getModel().getValue("orgid");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        // An org value that reads as 0 is treated as unselected, and the request's organization is
        // used.
        return orgId == 0L ? RequestContext.get().getOrgId() : orgId;
    }

    /** 当前用户单张开票发票类型缓存键 */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // For user id 1001 the key is "sim_single_issue_invoicetype_1001".
        return SINGLE_ISSUE_INVOICE_TYPE + RequestContext.get().getUserId();
    }
}
