/*
 * Lists seat classes, each tied to a TransportTypeEnum constant, and returns the seat class names
 * for a transport description. The lookup compares each constant's transport description with the
 * argument and keeps declaration order. Only flight, train and ship have seat classes here, so any
 * other description gives an empty list.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输座位等级，按交通工具区分
 */
public enum SeatClassTypeEnum {

    FLIGHT_BUSINESS(TransportTypeEnum.FLIGHT, "公务舱"),
    FLIGHT_FIRST(TransportTypeEnum.FLIGHT, "头等舱"),
    FLIGHT_ECONOMY(TransportTypeEnum.FLIGHT, "经济舱"),
    TRAIN_FIRST(TransportTypeEnum.TRAIN, "一等座"),
    TRAIN_SECOND(TransportTypeEnum.TRAIN, "二等座"),
    TRAIN_SOFT(TransportTypeEnum.TRAIN, "软席（软座、软卧）"),
    TRAIN_HARD(TransportTypeEnum.TRAIN, "硬席（硬座、硬卧）"),
    SHIP_FIRST(TransportTypeEnum.SHIP, "一等舱"),
    SHIP_SECOND(TransportTypeEnum.SHIP, "二等舱"),
    SHIP_THIRD(TransportTypeEnum.SHIP, "三等舱");

    private final TransportTypeEnum transportType;

    private final String seatClassName;

    SeatClassTypeEnum(TransportTypeEnum transportType, String seatClassName) {
        this.transportType = transportType;
        this.seatClassName = seatClassName;
    }

    /**
     * Seat class names allowed for a transport type given by its description; an unknown type
     * gives an empty list.
     */
    public static List<String> getSeatClassNameByDesc(String transportDesc) {
        // Capacity 4 matches the largest group, train, and the list still grows if more classes
        // are added.
        List<String> list = new ArrayList<>(4);
        for (SeatClassTypeEnum value : values()) {
            if (value.transportType.getDesc().equals(transportDesc)) {
                list.add(value.seatClassName);
            }
        }
        return list;
    }
}
