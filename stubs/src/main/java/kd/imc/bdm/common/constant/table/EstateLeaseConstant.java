package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): bill header fields copied from a special-industry (estate) record. */
public class EstateLeaseConstant {
    public static final String[] BUILD_INFO_STRING = {"detailaddress", "crosscitysign", "landtaxno"};
    public static final String[] ESTATE_LEASE_INFO_STRING = {"estateid", "detailaddress", "crosscitysign", "areaunit"};
    public static final String[] ESTATE_SALE_INFO_STRING = {"estateid", "detailaddress", "crosscitysign", "areaunit",
            "estatecode", "landtaxno", "approvedprice", "actualturnover"};
    /** All estate fields: the sale fields include those of building and lease. */
    public static final String[] ESTATE_ALL_INFO_STRING = ESTATE_SALE_INFO_STRING;
}
