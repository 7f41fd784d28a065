package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): enterprise (bdm_enterprise_baseinfo) field values. */
public class EnterPriseBaseInfoConstant {
    /** issuechannel values that go straight to the "leqi" tax platform. */
    public static final String[] LQPT_CHANNEL_DIRECT = {"lqpt", "lqpt_combine"};
}
