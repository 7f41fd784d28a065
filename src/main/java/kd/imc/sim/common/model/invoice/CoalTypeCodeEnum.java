/*
 * Lists the coal kinds with their codes and descriptions. It also holds the set of tax
 * classification codes whose lines must state a coal kind, and maps a description text back to its
 * code.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 煤炭种类
 */
public enum CoalTypeCodeEnum {

    RAW_COAL("01", "原煤"),
    WASHED_COAL("02", "洗选煤"),
    OTHER_COAL("03", "其他煤炭");

    /**
     * 需填写煤炭种类的商品和服务税收分类编码
     */
    public static final Set<String> coalTypeGoodsCode = ImmutableSet.of("1020101000000000000",
            "1020102000000000000", "1020103000000000000");

    private final String code;

    private final String desc;

    CoalTypeCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * An unknown description gives null.
     */
    public static String getCodeByDesc(String desc) {
        // Matching is exact and case-sensitive; a null description matches nothing and also gives
        // null.
        for (CoalTypeCodeEnum value : values()) {
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return null;
    }
}
