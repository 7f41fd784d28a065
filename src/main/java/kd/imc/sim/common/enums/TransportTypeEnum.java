/*
 * Pairs each transport type with a one-digit code and a description, and converts between them
 * with linear scans over values(). The two lookups behave differently on a miss: description to
 * code gives null, while code to description gives an empty string.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输交通工具类型
 */
public enum TransportTypeEnum {

    FLIGHT("1", "飞机"),
    TRAIN("2", "火车"),
    LONG_DISTANCE_BUS("3", "长途汽车"),
    PUBLIC_TRANSPORT("4", "公共交通"),
    TAXI("5", "出租车"),
    CAR("6", "汽车"),
    SHIP("7", "船舶"),
    OTHER("8", "其他");

    private final String code;

    private final String desc;

    TransportTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns a new list on every call, with one description per constant in declaration order, so
     * callers may modify it freely.
     */
    public static List<String> getTransportDescList() {
        List<String> list = new ArrayList<>(values().length);
        for (TransportTypeEnum value : values()) {
            list.add(value.desc);
        }
        return list;
    }

    /**
     * An unknown description gives null.
     */
    public static String getCodeByDesc(String desc) {
        for (TransportTypeEnum value : values()) {
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return null;
    }

    /**
     * An unknown code gives "".
     */
    public static String getDescByCode(String code) {
        // Exact string match; code is never null on a constant, so a null argument matches nothing
        // and returns "".
        for (TransportTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return "";
    }
}
