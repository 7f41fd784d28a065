/*
 * Classifies special invoice type codes with fixed code sets and a prefix test. The nested enum
 * maps codes to descriptions and reads a type from spreadsheet text. Tax-control codes are two
 * digits, while digital codes start with "E". Some descriptions occur under both kinds, which
 * shapes how spreadsheet text is matched.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.ImmutableSet;

/**
 * 特殊票种
 */
public class InvoiceSpecialType {

    /**
     * 收购票种（销方为自然人，由购方开具）
     */
    private static final Set<String> PURCHASE_TYPES = ImmutableSet.of("02", "E24");

    /**
     * 税控（金税）特殊票种
     */
    private static final Set<String> GOLD_SPECIAL_TYPES = ImmutableSet.of("02", "06", "07", "08", "11", "18");

    /**
     * 只允许一行商品明细的数电特殊票种
     */
    private static final Set<String> ALL_ELE_ONE_ROW_TYPES = ImmutableSet.of("E03", "E05", "E06");

    /**
     * 不含特定要素的数电特殊票种
     */
    private static final Set<String> ALL_ELE_NO_FACTOR_TYPES = ImmutableSet.of("E01", "E12", "E18", "E26", "E27");

    public static boolean isPurchaseType(String specialType) {
        // Guava immutable sets return false for null, so a null type is never a purchase type; the
        // other set checks behave the same.
        return PURCHASE_TYPES.contains(specialType);
    }

    public static boolean isGoldSpecialType(String specialType) {
        return GOLD_SPECIAL_TYPES.contains(specialType);
    }

    /**
     * 是否数电特殊票种（E 开头的特定业务）
     */
    public static boolean allEleSpecialType(String specialType) {
        // Any code starting with "E" counts, including codes not listed in the enum below; null
        // gives false.
        return specialType != null && specialType.startsWith("E");
    }

    public static boolean allEleSpecialOneRow(String specialType) {
        return ALL_ELE_ONE_ROW_TYPES.contains(specialType);
    }

    public static boolean allEleSpecialNotContainsSpecialFactor(String specialType) {
        return ALL_ELE_NO_FACTOR_TYPES.contains(specialType);
    }

    public enum InvoiceSpecialTypeEnum {

        /**
         * "00" is the code for an invoice with no special type.
         */
        NORMAL("00", "不涉及"),
        PURCHASE("02", "收购"),
        TOLL_DEDUCT("06", "抵扣通行费"),
        TOLL_NO_DEDUCT("07", "不抵扣通行费"),
        REFINED_OIL("08", "成品油"),
        CIGARETTE("11", "卷烟"),
        MOTOR_VEHICLE("18", "机动车"),
        E_REFINED_OIL("E01", "成品油"),
        E_RARE_EARTH("E02", "稀土"),
        E_CONSTRUCTION("E03", "建筑服务"),
        E_FREIGHT("E04", "货物运输服务"),
        E_ESTATE_SALE("E05", "不动产销售"),
        E_ESTATE_LEASE("E06", "不动产经营租赁服务"),
        E_VEHICLE_VESSEL_TAX("E07", "代收车船税"),
        E_TOLL("E08", "通行费"),
        E_PASSENGER("E09", "旅客运输服务"),
        E_MEDICAL_INPATIENT("E10", "医疗服务（住院）"),
        E_MEDICAL_OUTPATIENT("E11", "医疗服务（门诊）"),
        E_FARM_PRODUCE_SALE("E12", "自产农产品销售"),
        E_TRACTOR("E13", "拖拉机和联合收割机"),
        E_MOTOR_VEHICLE("E14", "机动车"),
        E_CIGARETTE("E18", "卷烟"),
        E_FARM_PRODUCE_PURCHASE("E24", "农产品收购");

        private final String code;

        private final String description;

        InvoiceSpecialTypeEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * An unknown code gives "".
         */
        public static String getDescriptionByCode(String code) {
            for (InvoiceSpecialTypeEnum value : values()) {
                // Comparing from the constant side makes a null code give "" rather than throwing.
                if (value.code.equals(code)) {
                    return value.description;
                }
            }
            return "";
        }

        /**
         * Excel cells hold the description of a digital special type, optionally written as
         * "code-description" or as the bare code; a blank cell means "00". An unknown text gives
         * null.
         */
        public static String getCodeByExcelDescription(String excelDescription) {
            // Blank cells map to "00".
            if (StringUtils.isBlank(excelDescription)) {
                return NORMAL.code;
            }
            String text = excelDescription.trim();
            for (InvoiceSpecialTypeEnum value : values()) {
                // The first pass matches by code, alone or as a "code-" prefix, e.g. "E03-建筑服务"
                // gives E03. The trailing "-" keeps "E1" from matching "E10-...".
                if (value.code.equals(text) || text.startsWith(value.code + "-")) {
                    return value.code;
                }
            }
            for (InvoiceSpecialTypeEnum value : values()) {
                // The second pass matches by description but only for "00" or digital codes.
                // Descriptions repeat between kinds, so "成品油" gives E01, not 08.
                if (value.description.equals(text) && (value == NORMAL || value.code.startsWith("E"))) {
                    return value.code;
                }
            }
            // Text matching neither a code nor a digital description gives null.
            return null;
        }
    }
}
