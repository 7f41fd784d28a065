package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Replacement of the base-data module (kd.imc.bdm): the enterprise's issue channel (bdm_enterprise_baseinfo.issuechannel):
 * "0" RPA (electronic tax bureau), "lqpt" tax platform direct, "lqpt_combine" tax platform in combined use,
 * "leqi_combine" tax platform used through the electronic tax bureau account (乐企联用).
 */
public class EnterpriseHelper {
    public static final String CHANNEL_RPA = "0";
    public static final String CHANNEL_LQPT = "lqpt";
    public static final String CHANNEL_LQPT_COMBINE = "lqpt_combine";
    public static final String CHANNEL_LEQI_COMBINE = "leqi_combine";

    /** The issue channel of the enterprise with the tax number; null when unknown. */
    public static String getIssueChannel(String taxNo) {
        if (taxNo == null || taxNo.trim().isEmpty()) return null;
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "issuechannel", new QFilter("number", "=", taxNo.trim()).toArray());
        return ep == null ? null : ep.getString("issuechannel");
    }

    public static boolean isLqptChannel(String taxNo) { return CHANNEL_LQPT.equals(getIssueChannel(taxNo)); }

    public static boolean isDirectLqptChannel(String taxNo) { return isLqptChannel(taxNo); }

    public static boolean isLqptOrLqptCombineChannel(String taxNo) {
        String c = getIssueChannel(taxNo);
        return CHANNEL_LQPT.equals(c) || CHANNEL_LQPT_COMBINE.equals(c);
    }

    public static boolean isLeqiCombineChannel(String taxNo) { return CHANNEL_LEQI_COMBINE.equals(getIssueChannel(taxNo)); }

    public static boolean isDirectRpaIssueChannel(String taxNo) { return CHANNEL_RPA.equals(getIssueChannel(taxNo)); }
}
